/*
 * A single shared TaskManager reads TaskConfig.xml, creates each configured Task class by
 * reflection, and schedules each task as a notification on a JMX timer MBean. The public control
 * methods do not touch the tasks directly. Each one sends the matching *_Internal operation or
 * attribute name through JMXUtils to the object-name pattern in jmxFilterLocal. Those synchronized
 * *_Internal methods first rebuild the task set if a configuration reload was flagged, then
 * register, unregister, suspend or resume tasks. A configuration reload sets confChangedFlag and
 * calls reinit, which kills every task and runs init again; a shutdown event detaches the
 * listeners and kills every task.
 */
package it.reply.sytel.exist.scheduler;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationCache;
import it.reply.sytel.exist.config.ConfigurationEvent;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.config.ConfigurationListener;
import it.reply.sytel.exist.event.util.shutdown.ShutdownEvent;
import it.reply.sytel.exist.event.util.shutdown.ShutdownEventLauncher;
import it.reply.sytel.exist.event.util.shutdown.ShutdownEventListener;
import it.reply.sytel.exist.jmx.JMXUtils;
import it.reply.sytel.exist.log.StdOutLoggerSwitch;
import it.reply.sytel.exist.util.PropertiesHandler;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.management.NotificationFilterSupport;

public class TaskManager implements ConfigurationListener, ShutdownEventListener
{
	/**
	 * Used three ways: to read the configuration, to key the cache listener, and to match the file
	 * name in configurationLoaded events.
	 */
	public static final String CFG_FILE = "TaskConfig.xml";
	public static final String DESCRIPTOR_NAME = "TaskManager";
	private static TaskManager _instance = null;
	/**
	 * Object-name pattern that every public control method passes to JMXUtils to reach the
	 * *_Internal operations.
	 */
	private String jmxFilterLocal = "*:*,Group=management,EBInternal=Yes,Component=TaskManager";

	/**
	 * Maps getTaskName() to its Task; a later task with the same name replaces the earlier entry.
	 */
	private HashMap tasks = new HashMap();
	/**
	 * Object name of the timer MBean, expanded from the timer-name attribute; every
	 * addNotification, removeNotifications and listener call goes to it.
	 */
	private String timerOName = "";
	private String location = "";
	/**
	 * Set by configurationLoaded and cleared by init and reinit; every *_Internal method checks it
	 * first, so it acts on the current configuration.
	 */
	private boolean confChangedFlag = false;

	private TaskManager()
	{
		super();
	}
	//
	// public interface
	//
	public static synchronized TaskManager instance()
	{
		// Creation runs under the class lock, so only one instance is built. Its tasks are loaded
		// by init before the listeners are attached.
		if (_instance == null)
		{
			_instance = new TaskManager();
			_instance.init();
			try
			{
				ConfigurationCache configurationCache = ConfigurationCache.instance();
				// The listener is added before load is called, so that notifications from load can
				// reach the new instance.
				configurationCache.addConfigurationListener(_instance, CFG_FILE);
				configurationCache.load(CFG_FILE);
			}
			catch (ConfigurationException exc)
			{
				StdOutLoggerSwitch.error("TaskManager - Unable to register as ShutdownEvent listener");
			}
			try
			{
				ShutdownEventLauncher.addEventListener(_instance);
			}
			catch (Exception exc)
			{
				StdOutLoggerSwitch.error("TaskManager - Unable to register as ShutdownEvent listener");
			}
		}

		return _instance;
	}

	public static String getDescriptorName()
	{
		return DESCRIPTOR_NAME;
	}

	/**
	 * A failure inside one task entry is logged and that entry is skipped. A failure outside the
	 * loop, such as an unreadable file, skips the rest of the loop and leaves confChangedFlag
	 * unchanged.
	 */
	private synchronized void init()
	{
		try
		{
			Configuration configuration = new Configuration(CFG_FILE);
			timerOName = PropertiesHandler.expand(configuration.get("/TaskConfiguration/@timer-name"), null, null, null);
			location = PropertiesHandler.expand(configuration.get("/TaskConfiguration/@location", ""), null, null, null);

			// Selects elements at any depth whose type attribute is 'task', each holding a @class
			// attribute and the task's own settings.
			Configuration[] nl = configuration.getSubConfigurations("//*[@type='task']");
			if ((nl != null) && (nl.length > 0))
				for (int i = 0; i < nl.length; i++)
				{
					String cn = "";
					try
					{
						Configuration n = nl[i];
						cn = n.get("@class");
						// The class needs a public no-argument constructor; if it is not a Task,
						// the cast fails and the catch below logs it.
						Task task = (Task) Class.forName(cn).newInstance();
						task.init(n);
						task.getTaskData().setLocation(location);
						tasks.put(task.getTaskName(), task);
						// A TaskException from registerTask lands in the per-task catch, so the
						// task stays in the map but is not scheduled.
						if (task.getTaskData().isAutoStart())
							registerTask(task);
					}
					catch (Exception exc)
					{
						StdOutLoggerSwitch.error("Error initializing Task: cn:[" + cn + "]" + exc.getMessage());
						exc.printStackTrace();
					}
				}

			confChangedFlag = false;
		}
		catch (Exception exc)
		{
			StdOutLoggerSwitch.error("Error initializing TaskManager: " + exc.getMessage());
			exc.printStackTrace();
		}
	}

	/**
	 * Detaches from the configuration cache first so that a reload cannot rebuild tasks while they
	 * are being killed.
	 */
	public void shutdownStarted(ShutdownEvent event)
	{
		StdOutLoggerSwitch.info("TaskManager - ShutdownEvent received: " + event);
		try
		{
			ConfigurationCache.instance().removeConfigurationListener(_instance, CFG_FILE);
		}
		catch (ConfigurationException e)
		{
			e.printStackTrace();
		}
		ShutdownEventLauncher.removeEventListener(_instance);
		killTasks();
	}

	public TaskData[][] getTaskList() throws TaskException
	{
		try
		{
			// Each element of the returned array must itself be a TaskData[], or arraycopy throws
			// ArrayStoreException, which is wrapped below.
			Object object[] = (Object[]) JMXUtils.get(jmxFilterLocal, "taskList_Internal", true, null);
			TaskData taskList[][] = new TaskData[object.length][];
			System.arraycopy(object, 0, taskList, 0, object.length);
			return taskList;
		}
		catch (Exception exc)
		{
			throw new TaskException("Error reading Task list", exc);
		}
	}

	/**
	 * Every public control method follows this pattern: one JMX call, with any failure wrapped in
	 * a TaskException.
	 */
	public void startAllTask() throws TaskException
	{
		try
		{
			JMXUtils.invoke(jmxFilterLocal, "startAllTask_Internal", new Object[0], new String[0], true, null);
		}
		catch (Exception exc)
		{
			throw new TaskException("Error starting all Tasks", exc);
		}
	}

	public void stopAllTask() throws TaskException
	{
		try
		{
			JMXUtils.invoke(jmxFilterLocal, "stopAllTask_Internal", new Object[0], new String[0], true, null);
		}
		catch (Exception exc)
		{
			throw new TaskException("Error stopping all Tasks", exc);
		}
	}

	public void resumeAllTask() throws TaskException
	{
		try
		{
			JMXUtils.invoke(jmxFilterLocal, "resumeAllTask_Internal", new Object[0], new String[0], true, null);
		}
		catch (Exception exc)
		{
			throw new TaskException("Error resuming all Tasks", exc);
		}
	}

	public void suspendAllTask() throws TaskException
	{
		try
		{
			JMXUtils.invoke(jmxFilterLocal, "suspendAllTask_Internal", new Object[0], new String[0], true, null);
		}
		catch (Exception exc)
		{
			throw new TaskException("Error suspending all Tasks", exc);
		}
	}

	public void startTask(String name) throws TaskException
	{
		try
		{
			// The signature array must match the parameter types for the JMX server to resolve the
			// operation.
			JMXUtils.invoke(jmxFilterLocal, "startTask_Internal", new Object[]
			{ name }, new String[]
			{ "java.lang.String" }, true, null);
		}
		catch (Exception exc)
		{
			throw new TaskException("Error starting Task: " + name, exc);
		}
	}

	public void stopTask(String name) throws TaskException
	{
		try
		{
			JMXUtils.invoke(jmxFilterLocal, "stopTask_Internal", new Object[]
			{ name }, new String[]
			{ "java.lang.String" }, true, null);
		}
		catch (Exception exc)
		{
			throw new TaskException("Error stopping Task: " + name, exc);
		}
	}

	public void resumeTask(String name) throws TaskException
	{
		try
		{
			JMXUtils.invoke(jmxFilterLocal, "resumeTask_Internal", new Object[]
			{ name }, new String[]
			{ "java.lang.String" }, true, null);
		}
		catch (Exception exc)
		{
			throw new TaskException("Error resuming Task: " + name, exc);
		}
	}

	public void suspendTask(String name) throws TaskException
	{
		try
		{
			JMXUtils.invoke(jmxFilterLocal, "suspendTask_Internal", new Object[]
			{ name }, new String[]
			{ "java.lang.String" }, true, null);
		}
		catch (Exception exc)
		{
			throw new TaskException("Error suspending Task: " + name, exc);
		}
	}

	public void startTimer() throws TaskException
	{
		try
		{
			JMXUtils.invoke(jmxFilterLocal, "startTimer_Internal", new Object[0], new String[0], true, null);
		}
		catch (Exception exc)
		{
			throw new TaskException("Error starting timer: ", exc);
		}
	}

	public void stopTimer() throws TaskException
	{
		try
		{
			JMXUtils.invoke(jmxFilterLocal, "stopTimer_Internal", new Object[0], new String[0], true, null);
		}
		catch (Exception exc)
		{
			throw new TaskException("Error stopping timer: ", exc);
		}
	}

	//
	// internal implementation
	//
	private void registerTask(Task task) throws TaskException
	{
		// Null, disabled or already-registered tasks are skipped without error. A start date in
		// the past is shifted to 5 s from now, or the task is refused, before the task is added to
		// the timer.
		TaskData tdata = null;
		boolean listenerAdded = false;

		if (task == null)
			return;

		try
		{
			tdata = task.getTaskData();

			if (!tdata.isEnabled())
			{
				StdOutLoggerSwitch.info("TaskManager - Unable to register Task " + tdata.getName() + " - Task disabled!");
				return;
			}

			if (tdata.isRegistered())
			{
				StdOutLoggerSwitch.info("TaskManager - Unable to register Task " + tdata.getName() + " - Task already registered!");
				return;
			}

			tdata.regenerateStartDate();
			if (tdata.getDate().getTime() < System.currentTimeMillis())
			{
				boolean canRegister = false;
				// Finite periodic task: for example, period 60000 ms, 10 occurrences and a start
				// 150000 ms ago gives 150000/60000 = 2 lost, so 8 runs are left, starting in 5 s.
				// With 10 or more lost the task is refused.
				if ((tdata.getNbOccurrences() > 0) && (tdata.getPeriod() > 0))
				{
					StdOutLoggerSwitch.debug("DEBUG - registra1 - occorrenze: " + tdata.getNbOccurrences() + " per task: " + tdata.getName());
					long period = tdata.getPeriod();
					long diffTime = System.currentTimeMillis() - tdata.getDate().getTime();
					long lostOccurrences = (diffTime / period);
					if (lostOccurrences < tdata.getNbOccurrences())
					{
						StdOutLoggerSwitch.debug("DEBUG - registra2 - occorrenze: " + tdata.getNbOccurrences() + " per task: " + tdata.getName());
						canRegister = true;
						Date start = tdata.getDate();
						// The Date returned by getDate is changed in place and then set back.
						start.setTime(System.currentTimeMillis() + 5000);
						tdata.setDate(start);
						tdata.setNbOccurences(tdata.getNbOccurrences() - lostOccurrences);
					}
				}
				else if (tdata.getPeriod() > 0)
				{
					canRegister = true;
					Date start = tdata.getDate();
					start.setTime(System.currentTimeMillis() + 5000);
					tdata.setDate(start);
				}
				if (!canRegister)
				{
					StdOutLoggerSwitch.info("TaskManager - Unable to register Task " + tdata.getName() + " - Task scheduled time elapsed!");
					return;
				}
			}
			// accetto una sola istanza di Task per singola notifica
			NotificationFilterSupport myFilter = new NotificationFilterSupport();
			// Only notifications whose type equals the task name pass. That name is also the type
			// given to addNotification below, so each task receives only its own timer events.
			myFilter.disableAllTypes();
			myFilter.enableType(tdata.getName());

			JMXUtils.addNotificationListener(timerOName, task, myFilter, null, true, null);
			// Marks that the finally block must remove the listener; it is reset once
			// addNotification succeeds.
			listenerAdded = true;

			Integer id = null;
			// The arguments follow the timer's addNotification overloads: type, message (tdata's
			// text), user data, date, then period and occurrence count where present.
			if ((tdata.getPeriod() > 0) && (tdata.getNbOccurrences() > 0))
			{
				StdOutLoggerSwitch.debug("DEBUG - registra3 - occorrenze: " + tdata.getNbOccurrences() + " per task: " + tdata.getName());
				id = (Integer) JMXUtils.invoke(timerOName, "addNotification", new Object[]
				{ tdata.getName(), "" + tdata, tdata.getName(), tdata.getDate(), new Long(tdata.getPeriod()), new Long(tdata.getNbOccurrences()) }, new String[]
				{ String.class.getName(), String.class.getName(), Object.class.getName(), Date.class.getName(), long.class.getName(), long.class.getName() },
						true, null);
			}
			else if (tdata.getPeriod() > 0)
			{
				id = (Integer) JMXUtils.invoke(timerOName, "addNotification", new Object[]
				{ tdata.getName(), "" + tdata, tdata.getName(), tdata.getDate(), new Long(tdata.getPeriod()) }, new String[]
				{ String.class.getName(), String.class.getName(), Object.class.getName(), Date.class.getName(), long.class.getName() }, true, null);
			}
			else
			{
				id = (Integer) JMXUtils.invoke(timerOName, "addNotification", new Object[]
				{ tdata.getName(), "" + tdata, tdata.getName(), tdata.getDate() }, new String[]
				{ String.class.getName(), String.class.getName(), Object.class.getName(), Date.class.getName() }, true, null);
			}

			tdata.setTimerID(id);
			listenerAdded = false;

			StdOutLoggerSwitch.info("TaskManager - Registered: " + tdata);
		}
		catch (TaskException exc)
		{
			throw exc;
		}
		catch (Exception exc)
		{
			throw new TaskException("Error registering Task: " + tdata, exc);
		}
		finally
		{
			if (listenerAdded)
				try
				{
					JMXUtils.removeNotificationListener(timerOName, task, true, null);
				}
				catch (Exception exc)
				{
					StdOutLoggerSwitch.error("Error removing Task listener: " + exc);
				}
		}
	}

	/**
	 * Removes all timer notifications of the task's type, then the task's listener, and resets its
	 * timer id.
	 */
	private void unregisterTask(Task task) throws TaskException
	{
		TaskData tdata = null;

		if (task == null)
			return;

		try
		{
			tdata = task.getTaskData();

			if (!tdata.isRegistered())
				return;

			JMXUtils.invoke(timerOName, "removeNotifications", new Object[]
			{ tdata.getName() }, new String[]
			{ String.class.getName() }, true, null);
			JMXUtils.removeNotificationListener(timerOName, task, true, null);

			tdata.setTimerID(0);
		}
		catch (TaskException exc)
		{
			throw exc;
		}
		catch (Exception exc)
		{
			throw new TaskException("Error unregistering Task: " + tdata, exc);
		}
		finally
		{
			// Runs on failure as well, so a failed removal still resets the timer id to 0.
			tdata.setTimerID(0);
		}
	}

	/**
	 * The flag is cleared before the rebuild, so repeated calls only rebuild once per flagged
	 * change.
	 */
	private synchronized void reinit()
	{
		if (!confChangedFlag)
			return;
		confChangedFlag = false;

		killTasks();
		init();
	}

	//
	// node services
	//
	public synchronized TaskData[] getTaskList_Internal() throws TaskException
	{
		// Rebuilds first if a reload was flagged, so the list reflects the current configuration.
		if (confChangedFlag)
			reinit();

		Set keySet = tasks.keySet();
		// The order follows HashMap iteration and is not defined.
		TaskData taskList[] = new TaskData[keySet.size()];
		Iterator i = keySet.iterator();
		int c = 0;
		while (i.hasNext())
		{
			TaskData tdata = ((Task) tasks.get(i.next())).getTaskData();
			StdOutLoggerSwitch.info("getTaskList: " + tdata);
			taskList[c] = tdata;
			c++;
		}
		return taskList;
	}

	public synchronized void startAllTask_Internal() throws TaskException
	{
		if (confChangedFlag)
			reinit();

		Set keySet = tasks.keySet();
		for (Iterator i = keySet.iterator(); i.hasNext();)
		{
			// The first TaskException ends the loop, so later tasks stay unregistered;
			// stopAllTask_Internal instead logs and goes on.
			registerTask((Task) tasks.get((String) i.next()));
		}
	}

	public synchronized void stopAllTask_Internal()
	{
		if (confChangedFlag)
			reinit();

		Set keySet = tasks.keySet();
		for (Iterator i = keySet.iterator(); i.hasNext();)
		{
			try
			{
				unregisterTask((Task) tasks.get((String) i.next()));
			}
			catch (Exception exc)
			{
				StdOutLoggerSwitch.error("Error unregistering Task: " + exc);
				exc.printStackTrace();
			}
		}
	}

	public synchronized void resumeAllTask_Internal()
	{
		if (confChangedFlag)
			reinit();

		Set keySet = tasks.keySet();
		for (Iterator i = keySet.iterator(); i.hasNext();)
			((Task) tasks.get((String) i.next())).resume();
	}

	public synchronized void suspendAllTask_Internal()
	{
		if (confChangedFlag)
			reinit();

		Set keySet = tasks.keySet();
		for (Iterator i = keySet.iterator(); i.hasNext();)
			((Task) tasks.get((String) i.next())).suspend();
	}

	public synchronized void startTask_Internal(String name) throws TaskException
	{
		if (confChangedFlag)
			reinit();

		// An unknown name gives null, which registerTask ignores; stopTask_Internal behaves the
		// same way.
		registerTask((Task) tasks.get(name));
	}

	public synchronized void stopTask_Internal(String name) throws TaskException
	{
		if (confChangedFlag)
			reinit();

		unregisterTask((Task) tasks.get(name));
	}

	public synchronized void resumeTask_Internal(String name)
	{
		if (confChangedFlag)
			reinit();

		((Task) tasks.get(name)).resume();
	}

	public synchronized void suspendTask_Internal(String name)
	{
		if (confChangedFlag)
			reinit();

		((Task) tasks.get(name)).suspend();
	}

	/**
	 * Not synchronized, unlike the task operations; only the reinit it may call takes the lock.
	 */
	public void startTimer_Internal() throws TaskException
	{
		if (confChangedFlag)
			reinit();

		try
		{
			JMXUtils.invoke(timerOName, "start", new Object[0], new String[0], true, null);
		}
		catch (Exception exc)
		{
			throw new TaskException("Error starting timer: ", exc);
		}
	}

	public void stopTimer_Internal() throws TaskException
	{
		if (confChangedFlag)
			reinit();

		try
		{
			JMXUtils.invoke(timerOName, "stop", new Object[0], new String[0], true, null);
		}
		catch (Exception exc)
		{
			throw new TaskException("Error stopping timer: ", exc);
		}
	}

	//
	// utility
	//
	private synchronized void killTasks()
	{
		// destroy runs in a finally block, so it runs even when unregistering throws. The error is
		// logged per task, and the map is cleared so the next init starts empty.
		Set keySet = tasks.keySet();
		for (Iterator i = keySet.iterator(); i.hasNext();)
			try
			{
				Task task = (Task) tasks.get(i.next());
				try
				{
					unregisterTask(task);
				}
				finally
				{
					task.destroy();
				}
			}
			catch (Exception exc)
			{
				StdOutLoggerSwitch.error("Error unregistering Task: " + exc);
				exc.printStackTrace();
			}
		tasks.clear();
	}

	//
	// listener services
	//
	public void configurationDiscarded(ConfigurationEvent evt)
	{
		// Discarded configurations are only logged; scheduled tasks are left as they are.
		StdOutLoggerSwitch.debug("TaskManager : configurationDiscarded:[" + evt.toString() + "]");
	}

	public void configurationLoaded(ConfigurationEvent event)
	{
		StdOutLoggerSwitch.debug("TaskManager : ConfigurationLoaded called:[" + event.toString() + "]");
		//  reload all task on configuration changed
		if (event.getEvent() == ConfigurationEvent.EVT_FILE_LOADED && event.getFile().equals(TaskManager.CFG_FILE))
		{
			// Only a file-loaded event for CFG_FILE triggers a rebuild, which runs at once through
			// the synchronized reinit.
			confChangedFlag = true;
			reinit();
		}
	}
}
