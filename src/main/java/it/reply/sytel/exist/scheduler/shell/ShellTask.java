/*
 * Runs a configured shell command as a scheduled task. init must run first: it fills the working
 * directory, timeout, command and environment, replacing each ${name} reference in them with the
 * JVM system property of that name. executeTask starts the process, drains standard output and
 * error on two StreamPumper threads, and waits for the process and both threads. It then logs
 * error text as a warning and output at debug level.
 */
package it.reply.sytel.exist.scheduler.shell;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.scheduler.Task;
import it.reply.sytel.exist.util.shell.StreamPumper;
import it.reply.sytel.exist.util.shell.TimeoutProcess;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Task implementation to execute shell commands.
 */

public class ShellTask extends Task 
{
	private static final Logger logger = EAILogger.getLogger(ShellTask.class);
	/**
	 * Stays null without a directory attribute, in which case Runtime.exec uses the JVM's current
	 * directory.
	 */
	private File directory = null;
	private String command = "";
	/**
	 * Holds name=value strings and stays null when no env-property entries exist, so the child
	 * inherits the JVM environment.
	 */
	private String[] props = null;
	private Pattern pattern = null;
	private long timeout = -1; // Milliseconds
	
	/**
	 * @see it.reply.sytel.exist.scheduler.Task#init(it.reply.sytel.exist.config.Configuration)
	 */
	@Override
	public void init(Configuration node) throws InitializationException 
	{
		super.init(node);
		
		// Matches "${" then any run of characters other than whitespace or "}" up to "}". It is
		// compiled before initCommand and initProperties, which also use it.
		pattern = Pattern.compile("\\$\\{[^\\s}]*\\}");
		
		try {
			if (node.exists("@directory")) {
				String path = node.get("@directory");
				if (path.indexOf("${")!=-1) {
					// The matcher scans the original text while path is rewritten, and each
					// reference found is replaced at its first remaining occurrence. For example
					// "${app.home}/bin" with app.home set to /opt/app becomes "/opt/app/bin",
					// while an unset property leaves the reference in place.
					for (Matcher matcher = pattern.matcher(path);matcher.find();) {
						path = replaceRegExp(path, matcher.group());
					}
				}
				directory = new File(path);
				logger.debug("Base Command Directory: ("+directory.getPath()+")");
			}
			
			timeout = node.getLong("@timeout",-1); // MSec
			logger.debug("Configured timeout is "+(timeout==-1 ? "INFINITE" : timeout+" ms."));
			
			initCommand(node);
			
			initProperties(node);
		} 
		catch (Exception exc) {
			logger.error("Error initializing Task("+getTaskName()+"): " + exc, exc);
			throw new InitializationException("Error initializing Task(" + getTaskName() + "): " + exc, exc);
		}
	}
	
	private void initCommand(Configuration node) throws ConfigurationException
	{
		// On the untimed path the String form of Runtime.exec splits this text on whitespace, so
		// quoted arguments are not kept together.
		command = node.get("cmd/text()").trim();
		if (command.indexOf("${")!=-1) {
			for (Matcher matcher = pattern.matcher(command);matcher.find();) {
				command = replaceRegExp(command, matcher.group());
			}
		}
		logger.debug("Task command: ("+command+")");
	}
	
	private void initProperties(Configuration node) throws ConfigurationException
	{
		Configuration[] list = node.getSubConfigurations("env-property");
		int size = list.length;
		if (size > 0) {
			props = new String[size];
			for (int i=0;i<size;i++) {
				Configuration item = list[i];
				String name = item.get("@name");
				String value = item.get("@value");
				// Only the value is expanded, not the name: name PATH with value ${tools}/bin
				// gives PATH=/opt/tools/bin when tools is /opt/tools.
				if (value.indexOf("${")!=-1) {
					for (Matcher matcher = pattern.matcher(value);matcher.find();) {
						value = replaceRegExp(value, matcher.group());
					}
				}
				
				props[i] = name+"="+value;
				logger.debug("Environment property: ("+props[i]+")");
			}
		}
	}
	
	/**
	 * @see it.reply.sytel.exist.scheduler.Task#executeTask(String, long)
	 */
	@Override
	protected void executeTask(String name, long timeStamp)
	{
		try {
			
			logger.info("Executing the task: ("+getTaskName()+") - ("+ name +")");
			
			Process proc = null;
			// Only exactly -1 picks the untimed path; any other value, including 0, goes to
			// TimeoutProcess.
			if (timeout!=-1) {
				proc = TimeoutProcess.exec(command, props, directory, timeout);
			} else {
				proc = Runtime.getRuntime().exec(command, props, directory);
			}
			
			// Both streams are drained on their own threads so the child cannot stall on a full
			// pipe while waitFor waits.
			StreamPumper inputPumper = new StreamPumper(proc.getInputStream());
			StreamPumper errorPumper = new StreamPumper(proc.getErrorStream());
			inputPumper.start();
			errorPumper.start();
			try {
				proc.waitFor();
				// Joining after waitFor makes each pumper finish reading before its output is
				// fetched below.
				inputPumper.join();
				errorPumper.join();
			} catch (InterruptedException ie) {
				logger.warn("Interrupted exception", ie);
				// On interrupt the child is killed and the interrupt flag is restored for the
				// caller, and no output is logged.
				proc.destroy();
				Thread.currentThread().interrupt();
				return;
			}
			
			logger.info("Execution terminated");
			
			String stderr = errorPumper.getOutput();
			if (stderr.length()>0) logger.warn("An error occurs executing the shell task: " + stderr);
			
			logger.debug("Shell output: " + inputPumper.getOutput());
			
		} 
		catch (Exception e) {
			// Launch failures such as an IOException from exec are logged here, so executeTask
			// still returns normally.
			logger.error("An error occurs executing the shell task: " + e, e);
		}
	}

	// Replaces the first occurrence of the ${...} reference with the matching System property
	private String replaceRegExp(String src, String property) {
		
		// Extract the property name inside the ${...} form
		String value = System.getProperty(property.substring(2,property.length()-1)); // TODO Improve performance !
		
		if (value != null) {
			property = property.replaceAll("\\{","\\\\{"); // Escape { into regexp
			property = property.replaceAll("\\}","\\\\}"); // Escape } into regexp
			property = property.replaceAll("\\.","\\\\."); // Escape . into regexp
			// The leading backslash makes $ literal rather than an end anchor: ${a.b} becomes
			// \$\{a\.b\}.
			property = "\\"+property;
			// quoteReplacement keeps any $ or backslash in the value literal.
			src = src.replaceFirst(property,Matcher.quoteReplacement(value));
		} else {
			logger.warn("Property ("+property+") not found.");
		}
		return src;
	}
	
	/**
	 * @see it.reply.sytel.exist.scheduler.Task#destroyTask()
	 */
	@Override
	protected void destroyTask()
	{
		// No process or stream is held between runs, so there is nothing to release.
		logger.info("Destroying the task: "+getTaskName());
	}
}
