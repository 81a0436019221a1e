/*
 * Holds the settings of one configured call. init reads them once from a configuration node, and
 * the getters then return them. EBJManagement builds one instance for each service and system
 * pair, runs init on it and caches it. id-service and id-operation are required, and any failure
 * to read them is wrapped as EBJ_ERROR_CALL_CONFIGURATION. id-system defaults to the empty string
 * and target-service to null. When use-transaction is set, the transaction id comes from the node
 * or else from the manager's transaction handler, and getTransaction resolves it through that same
 * handler.
 */
package it.reply.sytel.exist.connector;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.connector.transaction.EBJTransaction;
import it.reply.sytel.exist.connector.transaction.EBJTransactionException;
import it.reply.sytel.exist.log.EAILogger;

import org.apache.log4j.Logger;

/**
* This class represents the pre-compiling calls.
* Provides, moreover, all the information about calls.
*
*/
public class EBJCall
{

/**
 * Error identifiers for EBJException; init raises EBJ_ERROR_CALL_CONFIGURATION.
 */
public static final String EBJ_ERROR_CALL_CONFIGURATION = "EBJ_ERROR_CALL_CONFIGURATION";

public static final String EBJ_ERROR_CALL_CREATION = "EBJ_ERROR_CALL_CREATION";

public static final String EBJ_ERROR_CALL_INVOCATION = "EBJ_ERROR_CALL_INVOCATION";

private static Logger logger = EAILogger.getLogger(EBJCall.class);

/**
 * Runtime class name, so a subclass reports its own name in the error parameters.
 */
private String classname = this.getClass().getName();

private String idService;

private String idSystem;

/**
 * Stays false unless init finds use-transaction set to TRUE.
 */
private boolean useTransaction = false;

private String idTransaction;

private String targetService;

private String idOperation;

private EBJManagement ebjManager;

//*********************************************** METHODS **************************************************//

public EBJCall(EBJManagement ebjManager)
{
	logger.debug("BEGIN EBJCall CONTRUCTOR");
	this.ebjManager = ebjManager;
	logger.debug("END EBJCall CONTRUCTOR");
}

public void init(Configuration callNode) throws EBJTransactionException, EBJException
{
	logger.debug("BEGIN init");
    
    String name = "";

	try
	{
		// get without a default throws ConfigurationException when the attribute cannot be read;
		// it is rethrown with the XPath and the cause so the failing attribute can be identified.
		idService = callNode.get("@id-service");
        name = callNode.getName();
	}
	catch(ConfigurationException exc) 
	{
		throw new EBJException(EBJ_ERROR_CALL_CONFIGURATION,
                                new String[][] { { "className", classname },
                                                 { "method", "init(Node callNode)" },
                                                 { "node", name },
                                                 { "XPath", "@id-service" },
                                                 { "cause", exc.getMessage() } }, exc);
	}

	// Optional attributes: a missing id-system becomes the empty string, and a missing
	// target-service becomes null.
	idSystem = callNode.get("@id-system", "");
    

	targetService = callNode.get("@target-service", null);

    name = "";

	try
	{
		idOperation = callNode.get("@id-operation");
        name = callNode.getName();
	}
	catch(ConfigurationException exc) 
	{
		throw new EBJException(EBJ_ERROR_CALL_CONFIGURATION,
                                new String[][] { { "className", classname },
                                                 { "method", "init(Node callNode)" },
                                                 { "node", name },
                                                 { "XPath", "@id-operation" },
                                                 { "cause", exc.getMessage() } }, exc);
	}

    // Only the text TRUE, in any case, enables transactions. A missing attribute reads as the
    // empty string, so values such as false, yes or 1 leave useTransaction false and idTransaction
    // null.
    if(callNode.get("@use-transaction", "").equalsIgnoreCase("TRUE"))
    {
        useTransaction = true;
     	idTransaction = callNode.get("@id-transaction", null);
    
        // Without an explicit id-transaction, the handler's default id is taken; an
        // EBJTransactionException from the handler passes up out of init.
        if(idTransaction == null)	setDefaultTransactionID();
    }
		
	logger.debug("END init");	
}

public String getIdOperation()
{
	return(idOperation);
}

public String getIdService()
{
	return(idService);
}

public String getIdSystem()
{
	return(idSystem);
}

public String getTargetService()
{
	return(targetService);
}

public String getConfFileName()
{
	return(ebjManager.getConfFileName());
}

public boolean getUseTransaction()
{
	return(useTransaction);
}

public EBJTransaction getTransaction() throws EBJTransactionException
{
	// The transaction is looked up by idTransaction through the manager's handler on every call;
	// this object keeps no reference to it.
	return((EBJTransaction)ebjManager.getTransactionHandler().getEBJObject(idTransaction));
}

public String getIdTransaction()
{
	return(idTransaction);
}

private void setDefaultTransactionID()throws EBJTransactionException
{
	idTransaction = ebjManager.getTransactionHandler().getDefaultTransactionlID();
	return;
}

/**
 * Every field is written, and null ones appear as the text null, e.g. id-service <S1> - id-system
 * <> - transaction <false> - id-transaction <null>.
 */
public String toString()
{
    StringBuffer buffer = new StringBuffer();

    buffer.append("EBJCall: ");

    buffer.append("id-service <");
    buffer.append(idService);
    buffer.append("> - ");
    
    buffer.append("id-system <");
    buffer.append(idSystem);
    buffer.append("> - ");

    buffer.append("transaction <");
    buffer.append(useTransaction);
    buffer.append("> - ");

    buffer.append("id-transaction <");
    buffer.append(idTransaction);
    buffer.append("> - ");

    buffer.append("target-service <");
    buffer.append(targetService);
    buffer.append("> - ");

    buffer.append("id-operation <");
    buffer.append(idOperation);
    buffer.append(">");    

    return(buffer.toString());
}

/**
 * Called by EBJManagement while it empties its call cache; this object holds nothing to free, so
 * the body is empty.
 */
public void release()
{

}

}
