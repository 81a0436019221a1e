/*
 * Saves and restores the per-thread log4j MDC values and sets the standard THREADID, OPERATION,
 * SUBSYSTEM and SERVER keys. A snapshot taken in the constructor can later be written back by
 * restore. Every setter first calls setThreadID, so a thread that sets any of these keys also gets
 * an id.
 */
package it.reply.sytel.exist.log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.MDC;

public class MDCContext
{
	public static final String THREADID = "THREADID";
	public static final String OPERATION = "OPERATION";
	public static final String SUBSYSTEM = "SUBSYSTEM";
	public static final String SERVER = "SERVER";

	private static int threadId = 0;	
	/**
	 * Private copy of the MDC map, so later MDC changes leave the snapshot as it was.
	 */
	private HashMap context = null;
	

	public MDCContext()
	{
		// When MDC.getContext() is null the snapshot is empty and restore puts nothing.
		context = MDC.getContext() == null ? new HashMap() : new HashMap(MDC.getContext());
	}

	/**
	 * Writes each saved value back. Keys added after the snapshot stay in the MDC.
	 */
	public final void restore()
	{
		Set keySet = context.keySet();
		
		Iterator iterator = keySet.iterator();
		while (iterator.hasNext())
		{
			String key = (String)iterator.next();
			
			MDC.put(key, context.get(key));	
		}
	}

    /**
     * Gives a thread an id only once: if THREADID is already set it is kept. The first thread
     * asking gets "1", the next "2".
     */
    public static void setThreadID()
    {
    	
    	Object idThread = MDC.get(THREADID);
    	if (idThread == null)
    	{
    		String id;
    		// The lock on the class makes the shared increment atomic, so two threads never get
    		// the same id.
    		synchronized (MDCContext.class)
    		{
    			id = String.valueOf(++threadId);
    		}
    		
    		MDC.put(THREADID, id);
    	}
    }

    public static void setOperation(String operation)
    {
    	setThreadID();
    	
		MDC.put(OPERATION, operation);
    }

    public static void removeOperation()
    {
		MDC.remove(OPERATION);
    }
  
    public static void setSubSystem(String subSystem)
    {
    	setThreadID();

		MDC.put(SUBSYSTEM, subSystem);
    }

    public static void removeSubSystem()
    {
		MDC.remove(SUBSYSTEM);
    }

    public static void setServer(String server)
    {
    	setThreadID();

		// log4j's MDC refuses null: an unset server name leaves no SERVER key
		if (server == null) MDC.remove(SERVER); else MDC.put(SERVER, server);
    }

    public static void removeServer()
    {
		MDC.remove(SERVER);
    }
}
