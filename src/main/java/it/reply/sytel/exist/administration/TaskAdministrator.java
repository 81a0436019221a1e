/*
 * Routes task operations to a set of task channels built from the administration XML file. The
 * constructor creates one channel for each element whose type is taskChannel. startTask sends a
 * task node to the first channel that supports it. Listing, lookup, purge and cleanup go through
 * every channel in order. The remaining methods re-read the same file on each call to describe the
 * supported tasks, channels, parameter blocks and formatters, so they reflect the file's current
 * contents rather than the loaded channels.
 */
package it.reply.sytel.exist.administration;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.config.Factory;
import it.reply.sytel.exist.config.PrivilegedConfigurationAccess;
import it.reply.sytel.exist.log.EAILogger;

import java.util.Collection;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

public class TaskAdministrator {
	
	private static Logger logger = EAILogger.getLogger(TaskAdministrator.class);
	private static final String XML_CONFIG_FILE = "eXist-Administration.xml";
	/**
	 * Channels are stored in configuration order, and that order decides which channel wins in
	 * startTask and getTask.
	 */
	private Vector taskChannelVector= new Vector();
	
	public TaskAdministrator() throws AdministrationException{
		try{
			Factory factory = new Factory(TaskAdministrator.class.getClassLoader(),logger);
			Configuration configuration = new Configuration(XML_CONFIG_FILE);
			Configuration[] taskChannelConfigs = configuration.getSubConfigurations("//*[@type='taskChannel']");
			for (int i=0;i<taskChannelConfigs.length;i++){
				// A channel that fails to build is logged and skipped, so the vector can hold
				// fewer channels than the file declares. Only a failure to read the file itself
				// aborts construction.
				try{
					TaskChannel taskChannel = (TaskChannel)factory.createObject(taskChannelConfigs[i]);
					this.taskChannelVector.add(taskChannel);
				}catch (Exception exc){
					logger.error("Error during TaskChannel initialization",exc);
				}
			}
		}catch (Exception exc){
			throw new AdministrationException("Error creating new TaskChannel",exc);
		}
	}
	
	public Task startTask(Node params) throws AdministrationException {
		try{
			// The first supporting channel handles the task. For example, if channels A and B both
			// list task id X and A comes first, A runs it and B is never asked.
			for (int i = 0; i < this.taskChannelVector.size(); i++) {
				TaskChannel taskChannel = (TaskChannel) this.taskChannelVector.elementAt(i);
				if (taskChannel.supports(params)){
					return taskChannel.startTask(params);
				}
			}
			throw new AdministrationException("No task channel found supporting task");
		}catch (AdministrationException exc){
			throw exc;
		}catch (Exception exc){
			throw new AdministrationException("Exception cought starting task",exc);
		}
	}
	
	public String getTaskOutput(int id){
		return null;
	}
	
	public TaskStatus getTaskstatus(int id){
		return null;
	}
	
	/**
	 * The result is always a fresh Vector, empty when no channel reports tasks. Null or empty
	 * lists from a channel are skipped.
	 */
	public Collection getTaskList(){
		Vector taskList = new Vector();
		for (int i = 0; i < this.taskChannelVector.size(); i++) {
			TaskChannel taskChannel = (TaskChannel) taskChannelVector.get(i);
			Collection listItem = taskChannel.getTaskList();
			if (listItem!=null && !listItem.isEmpty()){
				taskList.addAll(listItem);
			}
		}
		return taskList;
	}
	
	/**
	 * The first channel that returns a non-null task wins. The method returns null when no channel
	 * knows the id.
	 */
	public Task getTask(String id){
		for (int i = 0; i < this.taskChannelVector.size(); i++) {
			TaskChannel taskChannel = (TaskChannel) taskChannelVector.get(i);
			Task task = taskChannel.getTask(id);
			if (task!=null){
				return task;
			}
		}
		return null;
	}
	
	/**
	 * An id that no channel knows is ignored without error.
	 */
	public void purgeTask(String id) throws AdministrationException{
		Task task = getTask(id);
		if (task!=null){
			task.purge();
		}
	}
	
	public void removeExecutedTask() throws AdministrationException{
		for (int i = 0; i < this.taskChannelVector.size(); i++) {
			TaskChannel taskChannel = (TaskChannel) this.taskChannelVector.elementAt(i);
			// The count returned by each channel is discarded.
			taskChannel.removeExecutedTask();
		}
	}
	
	public Configuration[] getSupportedTasks() throws ConfigurationException{
		Configuration conf = new Configuration(XML_CONFIG_FILE);
		// The "//" matches task elements anywhere in the file, including those nested inside
		// channel elements.
		String tasksXPath="//*[@type='task']";
		Configuration[] confList = conf.getSubConfigurations(tasksXPath);
		return confList;
	}
	
	public TaskFacility[] getSupportedTaskFacilities() throws ConfigurationException{
		Configuration[] confList = getSupportedTasks();
		int len = confList.length;
		TaskFacility[] tasks = new TaskFacility[len];
		for (int i=0;i<len;i++){
			Configuration conf = confList[i];
			tasks[i] = new TaskFacility(conf);
		}
		return tasks;
	}
	
	public TaskChannelFacility[] getSupportedTaskChannelFacilities() throws ConfigurationException{
		Configuration[] channelsList = getSupportedChannels();
		int channelLen = channelsList.length;
		TaskChannelFacility[] taskChannels = new TaskChannelFacility[channelLen];
		// The relative ".//" limits the search to the descendants of the current channel element,
		// so each channel facility lists only its own tasks.
		String tasksXPath=".//*[@type='task']";
		for (int i=0;i<channelLen;i++){
			Configuration conf = channelsList[i];
			Configuration[] taskList = conf.getSubConfigurations(tasksXPath);
			int tasksLen = taskList.length;
			TaskFacility[] tasks = new TaskFacility[tasksLen];
			for (int j=0;j<tasksLen;j++){
				tasks[j] = new TaskFacility(taskList[j]);
			}
			taskChannels[i] = new TaskChannelFacility(channelsList[i],tasks);
		}
		return taskChannels;
	}
	
	private Configuration[] getSupportedChannels() throws ConfigurationException{
		String tasksXPath="//*[@type='taskChannel']";
		Configuration conf = new Configuration(XML_CONFIG_FILE);
		Configuration[] confList = conf.getSubConfigurations(tasksXPath);
		return confList;
	}
	
	public Node getSupportedTask(String id) throws ConfigurationException{
		Configuration conf = new Configuration(XML_CONFIG_FILE);
		// The id is bound as the XPath variable $id rather than pasted into the expression, so
		// quotes in the id cannot change the query.
		conf.setVariable(null,"id",id);
		String tasksXPath="//*[@type='task' and @id=$id]";
		Configuration config = conf.getSubConfiguration(tasksXPath);
		PrivilegedConfigurationAccess privilegedAccess = new PrivilegedConfigurationAccess(config);
		Node configNode = privilegedAccess.getContextNode();
		return configNode;
	}
	
	public TaskFacility getSupportedTaskFacility(String id) throws ConfigurationException{
		Node node = getSupportedTask(id);
		TaskFacility task = new TaskFacility(node);
		return task;
	}
	
	public Node getTaskParams(String id) throws AdministrationException{
		try{
			Node taskNode = getSupportedTask(id);
			// The result is the task's child element whose type is taskConfiguration.
			return TaskFacility.getTaskParams(taskNode);
		}catch (Exception exc){
			throw new AdministrationException("Exception cought getting task parameters entries",exc);
		}
	}
	
	public String formatXML(){
		return null;
	}
	
	public Node getFormatterNode(String id) throws AdministrationException{
		try{
			// This lookup works like getSupportedTask but selects elements whose type is
			// formatter.
			Configuration conf = new Configuration(XML_CONFIG_FILE);
			conf.setVariable(null,"id",id);
			String tasksXPath="//*[@type='formatter' and @id=$id]";
			Configuration config = conf.getSubConfiguration(tasksXPath);
			PrivilegedConfigurationAccess privilegedAccess = new PrivilegedConfigurationAccess(config);
			Node configNode = privilegedAccess.getContextNode();
			return configNode;
		}catch (Exception exc){
			throw new AdministrationException("Exception cought getting formatter '"+id+"'",exc);
		}
	}
}
