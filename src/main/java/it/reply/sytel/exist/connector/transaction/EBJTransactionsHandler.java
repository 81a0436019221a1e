/*
 * Resolves transaction objects by id from the XML client configuration and keeps each one in the
 * manager's shared object cache. getEBJObject first honours a pending release flag, then checks
 * the cache, and on a miss loads the Transactions child whose id-transaction matches and passes it
 * to createEBJObject. That method reads the id and class attributes and asks EBJObjectFactory to
 * build the instance. The parameterless variant reads default-transaction-id and follows the same
 * path. Configuration or construction failures are rethrown as EBJTransactionException with an
 * error constant and name-value detail pairs.
 */
package it.reply.sytel.exist.connector.transaction;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.configuration.XMLConfig;
import it.reply.sytel.exist.configuration.XMLConfigException;
import it.reply.sytel.exist.connector.EBJManagement;
import it.reply.sytel.exist.connector.EBJObject;
import it.reply.sytel.exist.connector.EBJObjectException;
import it.reply.sytel.exist.connector.EBJObjectFactory;
import it.reply.sytel.exist.connector.EBJObjectManager;
import it.reply.sytel.exist.log.EAILogger;

import org.apache.log4j.Logger;

/**
 * Implementation of EBJObjectManager to manage the transactions making 
 * for each objects an instantiation by class name and configurations XML.
 */
public class EBJTransactionsHandler  extends EBJObjectManager {

	/**
	 * Holds the runtime class name, so a subclass reports its own name in the "className" detail
	 * of every exception thrown here.
	 */
	private String classname = this.getClass().getName();
	private static Logger logger = EAILogger.getLogger(EBJTransactionsHandler.class);
	
	
	
	public EBJTransactionsHandler(EBJManagement ebjManagement) {
		super(ebjManagement);
		
	}
	
	
	/* (non-Javadoc)
	 * @see it.reply.sytel.exist.connector.EBJObjectManager#getEBJObject(java.lang.String)
	 */
	public EBJObject getEBJObject(String aTransactionID)
			throws EBJTransactionException {
		logger.debug("BEGIN getEBJObject("+aTransactionID+")");
		
		// The inherited release flag empties the whole cache before this lookup and is then
		// cleared, so every transaction is rebuilt from configuration on its next request.
		if (release) {
			logger.debug("Release the transactions.");
			this.releaseAllObjects();
			this.setRelease(false);
		}//if
		
		EBJTransaction ebjTx = null;


		//Check in the cache
		ebjTx = (EBJTransaction)this.objectsCache.get(aTransactionID);
		if (ebjTx != null) {
			logger.debug("The transaction <"+aTransactionID+"> has been found in the cache. Return it.");
			return ebjTx;
		}
		
		logger.debug("The transaction <"+aTransactionID+"> has not been found in the cache. Create it.");
		
		String xPath = "/EBJClientConfiguration/Transactions/*[@id-transaction='"+aTransactionID+"']";
		Configuration txNode = null;
		try {
			txNode = new Configuration(this.getConfFileName(),xPath);
		} catch (ConfigurationException exc) {
			throw new EBJTransactionException(EBJTransaction.EBJ_ERROR_TRANSACTION_CONFIGURATION,
					new String[][]{	{"className", classname},
									{"method", "getEBJObject(String idTransaction)"},
									{"node", this.getConfFileName()},
									{"XPath", xPath},
									{"cause", exc.getMessage()}},exc);
		}
		
		if (txNode == null) {
			throw new EBJTransactionException(EBJTransaction.EBJ_ERROR_TRANSACTION_CONFIGURATION,
					new String[][]{	{"className", classname},
									{"method", "getEBJObject(String idTransaction)"},
									{"node", this.getConfFileName()},
									{"XPath", xPath},
									{"cause", "Node of configuration transaction not found."}});
		}
		
		// Reached only on a cache miss; the new object is stored under the requested id, so later
		// calls with the same id return this same instance until a release.
		ebjTx = (EBJTransaction)this.createEBJObject(txNode);
		
		//Put in the cache the object transaction
		this.objectsCache.put(aTransactionID, ebjTx);
		
		logger.debug("END getEBJObject");
		
		return (EBJObject)ebjTx;
	}

	/**
	 * Create the transaction using the configurations
	 * @param txNode Configuration of the transaction.
	 */
	protected EBJObject createEBJObject(Configuration txNode) throws EBJTransactionException {
		logger.debug("BEGIN createEBJObject(Node extNode)");
		
		// Starting from empty strings gives the error details below a value even when the first
		// read fails.
		String id="", nameClass="";
		//Extract the transaction ID
		try {
			id = txNode.get("@id-transaction");
			logger.debug("@id-ext <"+id+">");
		} catch (ConfigurationException exc) {
			throw new EBJTransactionException(EBJTransaction.EBJ_ERROR_TRANSACTION_CONFIGURATION,
					new String[][]{	{"className", classname},
									{"method", "createEBJObject(Configuration txNode)"},
									{"node", id},
									{"XPath", "@id-transaction"},
									{"cause", exc.getMessage()}},exc);
		}//try-catch
		
		//Extract the class name
		try {
			nameClass = txNode.get("@class");
			logger.debug("@class <"+nameClass+">");
		} catch (ConfigurationException exc) {
			throw new EBJTransactionException(EBJTransaction.EBJ_ERROR_TRANSACTION_CONFIGURATION,
					new String[][]{	{"className", classname},
									{"method", "createEBJObject(Configuration txNode)"},
									{"node", nameClass},
									{"XPath", "@class"},
									{"cause", exc.getMessage()}},exc);
		}//try-catch
		
		// Both attributes are required; a null from either read stops construction before the
		// factory is called.
		if ((nameClass == null) || (id == null)) {
			throw new EBJTransactionException(EBJTransaction.EBJ_ERROR_TRANSACTION_CONFIGURATION,
					new String[][]{	{"className", classname},
									{"method", "createEBJObject(Configuration txNode)"},
									{"node", nameClass},
									{"XPath", "@class - @id-transaction"},
									});
		}
		
		EBJObject ebjObj = null;
		try {
			// Any factory failure is rethrown as EBJ_ERROR_TRANSACTION_CREATION, keeping the
			// original exception as cause.
			ebjObj = EBJObjectFactory.getObject(this, nameClass, txNode);
			logger.debug("The transaction object has been created.");
		} catch (EBJObjectException exc) {
			throw new EBJTransactionException(EBJTransaction.EBJ_ERROR_TRANSACTION_CREATION,
					new String[][]{	{"className", classname},
									{"method", "createEBJObject(Node txNode)"},
									{"cause", exc.getMessage()}},exc);
			
		}
		
		logger.debug("END createEBJObject(Node extNode)");
		return ebjObj;
	}
	
	/**
	 * Get the default transaction.
	 */
	public EBJObject getEBJObject() throws EBJTransactionException {
		// Goes through the same cache path, so the default transaction is the same instance as one
		// requested by its explicit id.
		return this.getEBJObject(this.getDefaultTransactionlID());
	}
	
	/**
	 * get the default transaction id.
	 * @return default transaction Id.
	 */
	public String getDefaultTransactionlID() throws EBJTransactionException {
		
		String idTransaction = null;
		try {
			// The default id is read from the file on every call rather than kept; a read error
			// becomes EBJ_ERROR_TRANSACTION_CONFIGURATION.
			idTransaction = XMLConfig.get(this.getConfFileName(), 
					"/EBJClientConfiguration/Transactions/@default-transaction-id");
			
		} catch (XMLConfigException exc) {
			throw new EBJTransactionException(EBJTransaction.EBJ_ERROR_TRANSACTION_CONFIGURATION,
					new String[][]{	{"className", classname},
									{"method", "getDefaultTransactionlID()"},
									{"node", this.getConfFileName()},
									{"XPath", "/EBJClientConfiguration/Transactions/@default-transaction-id"},
									{"cause", exc.getMessage()}},exc);
		}
		
		return idTransaction;
	}
	

}
