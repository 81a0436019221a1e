package it.reply.sytel.exist.scheduler.util;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.jmx.JMXEntryPoint;
import it.reply.sytel.exist.jmx.MBeanServerInitializer;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.scheduler.TaskManager;
import it.reply.sytel.exist.util.PropertiesHandler;

import java.util.Hashtable;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.timer.Timer;

import org.apache.log4j.Logger;

/**
 * This class registers the <tt>TaskManager</tt> instance (and optionally a <tt>Timer</tt>) through the <tt>JMXEntryPoint</tt>.
 */
public class RegisterTaskManager implements MBeanServerInitializer 
{
	/**
	 * Name to expanded value pairs, passed as key properties on every JMX registration below.
	 */
	private Hashtable properties = new Hashtable();
	private String descriptorName;
	private String timerOName = "";
	private boolean startTimer = false;
	
	private static final Logger logger = EAILogger.getLogger(RegisterTaskManager.class);
	/**
	 * @see it.reply.sytel.exist.jmx.MBeanServerInitializer#init(it.reply.sytel.exist.config.Configuration)
	 */
	@Override
	public void init(Configuration conf) throws Exception 
	{
		try {
		    Configuration[] list = conf.getSubConfigurations("property");
		    for (int i=0;i<list.length;i++) {
			    Configuration node = list[i];
			    // A property entry missing its name or value gets "undef".
			    String key = node.get("@name","undef");
			    String value = node.get("@value","undef");
			    properties.put(key,expand(value));
		    }
		} catch (Exception exc) {
			// A failure while reading properties is only printed. init goes on with the entries
			// collected so far.
			exc.printStackTrace();
		}
		
		// Falls back to TaskManager's own descriptor name.
		this.descriptorName = conf.get("descriptor/@name",TaskManager.getDescriptorName());
		
		// An empty object name means no Timer is registered.
		timerOName = PropertiesHandler.expand(conf.get("RegisterTimer/@object-name",""),null,null,null);
		
		// The Timer starts automatically unless auto-start is set to false.
		startTimer = conf.getBoolean("RegisterTimer/@auto-start", true);
	}
	
	// Expand ${...} references with System properties (unknown ones are replaced by their name)
	// TODO Make it to handle default (${somevar:somedefault})
	private String expand(String text)
	{
		int idx = 0;
		while (true) {
			// The search resumes after the last inserted value, so a value that itself contains
			// "${" is not expanded again.
			idx = text.indexOf("${",idx);
			if (idx == -1) {
				break;
			}
			int idx2 = text.indexOf("}",idx);
			// An unclosed "${" stops expansion and leaves the rest of the text as it is.
			if (idx2 == -1) {
				// Malformed variable ref
				break;
			}
			String propName = text.substring(idx+2,idx2);
			// An unknown property is replaced by its own name. Example: "${a}-x" gives "1-x" when
			// a=1, and "a-x" when a is unset.
			String paramValue = System.getProperty(propName,propName);
			text = text.substring(0,idx) + paramValue + text.substring(idx2+1);
			idx = idx + paramValue.length();
		}
		return text;
	}
	
	/**
	 * @see it.reply.sytel.exist.jmx.MBeanServerInitializer#initializeMBeanServer(javax.management.MBeanServer)
	 */
	@Override
	public void initializeMBeanServer(MBeanServer server) throws Exception 
	{
		JMXEntryPoint jmx = JMXEntryPoint.instance();
		
		// We check if a timer is defined for TaskManager auto-trigger
		if (!timerOName.equals("")) {
			// If we get inside this branch, we will create a Timer instance for the starting TaskManager
			Timer timer = new Timer();
			if (startTimer) {
				// If the autostart is defined as "true" the Timer will (re)start automatically
				timer.setSendPastNotifications(false);
				timer.start();
			}
			try {
				// Try to unregister (overwrite) the instance defined with the same name
				jmx.unregisterObject(new ObjectName(timerOName));
			} catch (Exception exc) {
				logger.warn("Exception unregistering JMX Object.");
			}
			// Register the timer
			jmx.registerMBean(timer,new ObjectName(timerOName));
		}
		
		TaskManager manager = TaskManager.instance();
		// Register the TaskManager with the configured descriptor name
		try {
			// The same manager is registered under two names, and each name is unregistered first
			// for the same reason as the Timer.
			jmx.unregisterObject(manager,descriptorName,properties);
		} catch (Exception exc) {
			logger.warn("Exception unregistering JMX Object.");
		}
		jmx.registerObject(manager,descriptorName,properties);
		
		// Register a TaskManager with _Internal suffix to perform triggering with specific names
		try {
			jmx.unregisterObject(manager,descriptorName+"_Internal",properties);
		} catch (Exception exc) {
			logger.warn("Exception unregistering JMX Object.");
		}
		
		jmx.registerObject(manager,descriptorName+"_Internal",properties);
	}
}
