/*
 * Adapts the EBVM operation manager to the EBJChannel interface. init reads the channel id and,
 * for each EBVMOperation entry, stores an operation key (configuration file plus XPath) and a type
 * under the entry's operation id. Every messaging method goes through perform, which looks up a
 * fixed operation name such as "Request" or "GetReply", gets the Operation from the
 * OperationManager and runs it. A dequeue gets a filter first, and the operation that returned a
 * message with a TID is remembered under that TID until acknowledge or acknowledgeAll releases it.
 * init must run before the other calls, because until it has run the maps are empty and no
 * operation can be found.
 */
package it.reply.sytel.exist.connector.channels.ebvm;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.connector.EBJObjectManager;
import it.reply.sytel.exist.connector.channels.EBJChannel;
import it.reply.sytel.exist.connector.channels.EBJChannelException;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBException;
import it.reply.sytel.exist.data.EBPublicException;
import it.reply.sytel.exist.data.TID;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.virtual.DequeueOperation;
import it.reply.sytel.exist.virtual.EBVMException;
import it.reply.sytel.exist.virtual.Operation;
import it.reply.sytel.exist.virtual.OperationKey;
import it.reply.sytel.exist.virtual.OperationManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class EBJVMChannel implements EBJChannel {  
  private static Logger logger = EAILogger.getLogger(EBJVMChannel.class);
  public static final String EBJVM_ACKNOWLEDGE_ERROR = "EBJVM_ACKNOWLEDGE_ERROR";  
  public static final String EBJVM_OPERATION_MANAGER_ERROR = "EBJVM_OPERATION_MANAGER_ERROR";  
  public static final String EBJVM_NO_OPERATION_ERROR = "EBJVM_NO_OPERATION_ERROR";  
  private OperationManager operationManager = null;
  private String channelId;
  /**
   * Operation id to EBJVMOperationKey; perform and connect look operations up by these ids, so
   * configured ids must match names like "Request" or "ReceiveMessage".
   */
  private Map    operationToKey = new HashMap();
  /**
   * Operation id to the type string read from the configuration, passed to the manager with the
   * key.
   */
  private Map    operationToType = new HashMap();
  /**
   * TID string to the DequeueOperation that delivered the message; one operation can appear under
   * several TIDs.
   */
  private Map    needsAcknowledgement = new HashMap();

  public EBJVMChannel() {
    operationManager = new OperationManager();
  }
 
  public void init(EBJObjectManager ebjOM,Configuration configuration) throws EBJChannelException {
      logger.debug("BEGIN init");
      try {
        // channelId must be set before loadOperations, because calculateXPathForOperation builds
        // it into every XPath.
        channelId = configuration.get("@id-channel");
        loadOperations(ebjOM,configuration);      
      } catch (ConfigurationException exc) {
        throw new EBJChannelException("EBJ_ERROR_CHANNEL_CONFIGURATION",
          new String[][]{{"className","EBJVMChannel"},{"method","init(EBJObjectManager ebjOM, Configuration configuration)"},{"XPath","@id-channel"},{"cause",exc.getMessage()}},exc); 
      }
      logger.debug("END init");
  }

  private void loadOperations(EBJObjectManager ebjOM,Configuration configuration) throws EBJChannelException {
      logger.debug("BEGIN loadOperation.");
      // The client configuration file name becomes the file part of every operation key.
      String configurationFileName = ebjOM.getConfFileName(); 
      Configuration[] opList = null;
      try {
        opList = configuration.getSubConfigurations("EBVMOperation");
      } catch (ConfigurationException exc) {
        throw new EBJChannelException("EBJ_ERROR_CHANNEL_CONFIGURATION",
          new String[][]{{"className","EBJVMChannel"},{"method","loadOperations(EBJObjectManager ebjOM, Configuration configuration)"},{"XPath","EBVMOperation"},{"cause",exc.getMessage()}},exc); 
      }  
      for (int i=0;i<opList.length;i++) {
          Configuration conf = opList[i];
          String idOp;
        try {
          idOp = conf.get("@id-operation");
        } catch (ConfigurationException exc) {
          throw new EBJChannelException("EBJ_ERROR_CHANNEL_CONFIGURATION",
            new String[][]{{"className","EBJVMChannel"},{"method","loadOperations(EBJObjectManager ebjOM, Configuration configuration)"},{"XPath","@id-operation"},{"cause",exc.getMessage()}},exc); 
        }        
        String xpath = calculateXPathForOperation(idOp);      
        EBJVMOperationKey key = new EBJVMOperationKey(configurationFileName,xpath);      
        // A repeated id-operation overwrites the earlier entry here and in operationToType.
        operationToKey.put(idOp,key);
        String type;
        try {
          // Any failure to read the type aborts init with a configuration error, leaving earlier
          // entries already stored in the maps.
          type = conf.get(xpath+"/@type");
        } catch (ConfigurationException exc) {
          throw new EBJChannelException("EBJ_ERROR_CHANNEL_CONFIGURATION",
            new String[][]{{"className","EBJVMChannel"},{"method","loadOperations(EBJObjectManager ebjOM, Configuration configuration)"},{"XPath",xpath+"/@type"},{"cause",exc.getMessage()}},exc); 
        }                        
        operationToType.put(idOp,type);
     }
     logger.debug("END loadOperation.");
  }
 
  public void destroy() {
      Iterator iterator = operationToKey.values().iterator();
      while(iterator.hasNext()) {
        OperationKey key =  (OperationKey) iterator.next();
        // Each configured key is handed back to the manager before the maps are emptied.
        operationManager.discardOperation(key);   
      }
      operationToKey.clear();
      operationToType.clear();
  }

  public void request(EBData input) throws EBJChannelException, EBPublicException {
    perform(input,"Request",false);
  }

  public EBData requestReply(EBData input) throws EBJChannelException,EBPublicException {
   // Passing true means a dequeue filter also matches the input TID, so only the reply to this
   // request is taken.
   return perform(input,"RequestReply",true);
  }

  public void sendReply(EBData input) throws EBJChannelException, EBPublicException {
    perform(input,"SendReply",false);
  }

  public EBData getRequest(EBData input) throws EBJChannelException, EBPublicException {    
   return perform(input,"GetRequest",false);
  }

  public EBData getReply(EBData input) throws EBJChannelException, EBPublicException {
   // As in requestReply, the input TID restricts a dequeue to the matching reply.
   return perform(input,"GetReply",true);
  }

  public void sendMessage(EBData input) throws EBJChannelException, EBPublicException {
    perform(input,"SendMessage",false);
  }

  public EBData receiveMessage(EBData input) throws EBJChannelException, EBPublicException {
    return perform(input,"ReceiveMessage",false);
  }

  public void connect() throws EBJChannelException {
     Iterator iterator = operationToKey.keySet().iterator();
      while(iterator.hasNext()) {
        String operation = (String) iterator.next();
        // Looking up each configured operation makes the manager produce it now, so configuration
        // or creation errors surface at connect time; the returned operations are discarded.
        getOperation(operation);
      }
  }

  public void disconnect() {
     Iterator iterator;
     iterator = operationToKey.values().iterator();
     while(iterator.hasNext()) {
       OperationKey operationKey =  (OperationKey) iterator.next();
       operationManager.discardOperation(operationKey);
     }
     // Pending messages are dropped from tracking without being acknowledged.
     needsAcknowledgement.clear();
  }

  public void end() {
  }

  public boolean isConnected() throws EBJChannelException {
    return true;
  }

  public void start() throws EBJChannelException {
  }

  public String getConnectionPolicy() { return null; }
  public void   setConnectionPolicy(String connectionPolicy) {}

  public String getChannelId() {
    return channelId;
  }

  public void setChannelId(String channelId) {
    this.channelId = channelId;
  }


  public void acknowledgeAll() throws EBJChannelException {
    // Nothing pending means no operation needs acknowledging.
    if (needsAcknowledgement.size()==0) return;

    // Copying the values into a set calls acknowledgeAll once per operation even when it delivered
    // several TIDs.
    Set toAcknowledge       = new HashSet();
    
    Iterator iterator = needsAcknowledgement.values().iterator();
    while (iterator.hasNext())
      toAcknowledge.add(iterator.next());

    // acknowledge all   
    iterator = toAcknowledge.iterator();
    while (iterator.hasNext()) {
      DequeueOperation op = (DequeueOperation) iterator.next();
      try {
       op.acknowledgeAll();
      } catch (EBVMException exc) {
        // The first failure stops the loop, so later operations are not acknowledged and the map
        // is not cleared.
        throw new EBJChannelException(EBJVM_ACKNOWLEDGE_ERROR,
          new String[][]{
             {"className","EBJVMChannel"},
             {"method","acknowledgeAll()"},
             {"tid","-"},
             {"cause",exc.getMessage()}},exc);  
      }        
    }

    // Cleared only after every operation has acknowledged successfully.
    needsAcknowledgement.clear();
  }

  public void acknowledge(EBData data) throws EBJChannelException {
    TID tid = data.getTID();
    String tidStr = tid.toString();
    // A TID that no dequeue returned, or one already acknowledged, finds nothing and the call does
    // nothing.
    DequeueOperation op = (DequeueOperation) needsAcknowledgement.get(tidStr);
    try {
      if (op!=null) {
       op.acknowledge(tid);
       // Removed only after acknowledge succeeds, so a failing TID stays registered.
       needsAcknowledgement.remove(tidStr);
      } 
    } catch (EBVMException exc) {
      throw new EBJChannelException(EBJVM_ACKNOWLEDGE_ERROR,
          new String[][]{
             {"className","EBJVMChannel"},
             {"method","acknowledge(EBData data)"},
             {"tid","-"},
             {"cause",exc.getMessage()}},exc);        
    }
  }

  public boolean needsAcknowledge(EBData data) {
    // True only for a TID returned by a dequeue and not yet acknowledged or cleared.
    return needsAcknowledgement.containsKey(data.getTID().toString());
  }

  public boolean needsAcknowledge() {
   return needsAcknowledgement.size() > 0;
  }

  public String toString() {
    return "";
  }
  
  private Operation getOperation(String idOp) throws EBJChannelException {
      logger.debug("BEGIN getOperation");
      logger.debug("Requested operation: <"+channelId+"::"+idOp+">");
      EBJVMOperationKey op = (EBJVMOperationKey) operationToKey.get(idOp);
      
      // Returns null instead of throwing; perform turns null into EBJVM_NO_OPERATION_ERROR.
      if (op==null) {
        logger.error("No operation "+idOp+" for channel "+channelId + " in "+operationToKey);
        return null;
      }
      String type = (String) operationToType.get(idOp);
      
      Operation operation;
      try {
        operation = operationManager.getOperation(op,type);
      } catch (EBException exc) {
        // The wrapped exception is the cause of exc, not exc itself.
        throw new EBJChannelException(EBJVM_OPERATION_MANAGER_ERROR,
          new String[][]{
             {"className","EBJVMChannel"},
             {"method","getOperation(String idOp)"},
             {"idOp",idOp},
             {"exc",exc.getMessage()}},exc.getCause());
      }
      
      return operation;   
  }

  private String calculateXPathForOperation(String idOp) {
    return "/EBJClientConfiguration/Channels/EBVMChannel"+
           "[@id-channel='"+channelId+"']"+
           "/EBVMOperation[@id-operation='"+idOp+"']"+
           "/*[@type='call' or @type='enqueue' or @type='dequeue']";
  }

  private EBData perform(EBData input,String idOperation,boolean useTIDforFilter) throws EBJChannelException, EBPublicException {
    logger.debug("BEGIN operation "+idOperation);
    EBData response = null;
    Operation op = getOperation(idOperation);
    if (op==null) {
      throw new EBJChannelException(EBJVM_NO_OPERATION_ERROR,
          new String[][]{
             {"className","EBJVMChannel"},
             {"method","perform(EBData input, String idOperation, boolean useTIDforFilter)"},
             {"operation",idOperation}
             });  
    }
     try {
     if (op instanceof DequeueOperation) {
      DequeueOperation dequeue = (DequeueOperation) op;
      // The filter is set again on every call, because the same dequeue object is reused with
      // different inputs and TIDs.
      dequeue.setFilter(buildFilter(dequeue,input,useTIDforFilter));
      response        = dequeue.perform(input);
       dequeue.cleanUp();
       // Registration happens only after a successful perform, under the TID of the message
       // received: that is the TID acknowledge(data) is later called with.
       if (response != null && response.getTID() != null)
         needsAcknowledgement.put(response.getTID().toString(),dequeue);
     } else {
      response = op.perform(input);
      op.cleanUp();
     }
    } catch (EBVMException exc) {
      // An EBPublicException carried inside the EBVM error is rethrown as is, so callers see the
      // business error; any other cause becomes EBJ_ERROR_CHANNEL_INVOCATION.
      Throwable cause = exc.getCause();
      if (cause instanceof EBPublicException)
        throw (EBPublicException) cause;
      else
      throw new EBJChannelException("EBJ_ERROR_CHANNEL_INVOCATION",
          new String[][]{
             {"className","EBJVMChannel"},
             {"method","perform(EBData input, String idOperation, boolean useTIDforFilter)"},
             {"operation",idOperation},
             {"cause",exc.getMessage()}
             });
    } catch (Exception exc) {            
      // Catches every other exception, including runtime ones, and wraps it with the original
      // attached.
      throw new EBJChannelException("EBJ_ERROR_CHANNEL_INVOCATION",
          new String[][]{
             {"className","EBJVMChannel"},
             {"method","perform(EBData input, String idOperation, boolean useTIDforFilter)"},
             {"operation",idOperation},
             {"cause",exc.getMessage()}
             },exc);
    } finally {     
      logger.debug("END perform "+idOperation);
    }
    // The void methods discard this result; the others return whatever the operation produced.
    return response;  
  }

  private String buildFilter(Operation operation,EBData data,boolean useTID) {
    String system  =  data.getSystem();    
    String service =  operation.getServiceAlias(data);
    // With system "SYS" and service "A'B" the filter is SERVICE = 'A''B' AND SYSTEM = 'SYS',
    // followed by AND TID = '...' when useTID is true.
    String filter  = "SERVICE = '"+quoteLiteral(service)+"' AND "+
                     "SYSTEM = '"+quoteLiteral(system)+"'"+        
                     (useTID ? (" AND "+
                       "TID = '"+quoteLiteral(data.getTID())+"'") : "");

    return filter; 
  }

  private static String quoteLiteral(Object value) {
    // String.valueOf turns a null value into the text "null", so a missing system or TID becomes
    // the literal 'null'.
    String text = String.valueOf(value);
    StringBuffer buffer = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      // Each single quote is doubled, so a value cannot end the quoted literal early.
      if (c == '\'')
        buffer.append('\'');
      buffer.append(c);
    }
    return buffer.toString();
  }
}
