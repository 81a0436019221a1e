package it.reply.sytel.exist.connector;

import it.reply.sytel.exist.config.Configuration;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This abstract class represents a general  manager for the EBJObjects of the EBJConnector.
 * A ebjObjectManager is able to get and if necessary to create the EBJObject:
 * - EBJExtension        (EBJExtensionsManager)
 * - EBJChannel          (EBJChannelsManager)
 * - EBJTransactionHanlder (EBJTransactionsHanlder)
 * 
 *
 */
public abstract class EBJObjectManager
{

public Map objectsCache;

/**
 * Set through setRelease; acting on it is left to the subclasses.
 */
protected boolean release = false;

protected EBJManagement ebjManager;

//*********************************************** METHODS **************************************************//

public EBJObjectManager(EBJManagement ebjManager)
{
	objectsCache = new HashMap();
	this.ebjManager = ebjManager;
}

public abstract EBJObject getEBJObject(String idObject) throws EBJObjectException;

public void setRelease(boolean value)
{
    release = value;
}

public String getConfFileName()
{
    return(ebjManager.getConfFileName());
}

protected abstract EBJObject createEBJObject(Configuration objConfig) throws EBJObjectException;

/**
 * Destroys each cached object before removing it through the iterator, which avoids
 * ConcurrentModificationException.
 */
protected void releaseAllObjects()
{
	Set setExt = objectsCache.keySet();
	Iterator itExt = setExt.iterator();
	
	String key = "";

	while(itExt.hasNext())
	{
	    key = (String)itExt.next();
	    ((EBJObject)objectsCache.get(key)).destroy();
	    itExt.remove();
	}
}

protected void finalize()
{
	releaseAllObjects();
}

/**
 * Only empties the cache; the map stays in place, so the manager can be filled again.
 */
public void destroy()
{
	releaseAllObjects();
}

}
