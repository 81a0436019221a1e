package it.reply.sytel.exist.virtual;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.Factory;
import it.reply.sytel.exist.data.EBException;
import it.reply.sytel.exist.log.EAILogger;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Builds operations from their configuration and keeps them by key, so each key has one
 * operation until it is discarded.
 */
public class OperationManager {
  private static Logger logger = EAILogger.getLogger(OperationManager.class);
  public static final String EBVM_OPERATION_CREATION_ERROR = "EBVM_OPERATION_CREATION_ERROR";
  public static final String EBVM_OPERATION_TYPE_ERROR = "EBVM_OPERATION_TYPE_ERROR";

  private Map operations = new HashMap();

  /**
   * Returns the operation of the key, building it the first time: the object is created from the
   * <code>@class</code> of the key's configuration element, then given its key and initialized.
   * @param key the operation key
   * @param type the expected type: call, enqueue or dequeue
   * @return the operation
   * @throws EBException if the operation cannot be built, or is not of the given type
   */
  public synchronized Operation getOperation(OperationKey key, String type) throws EBException {
    Operation operation = (Operation) operations.get(key);
    if (operation != null) return operation;

    Configuration configuration = key.getConfiguration();
    Object object;
    try {
      object = new Factory(logger).createObject(configuration);
    } catch (Exception exc) {
      throw new EBVMInitializationException(EBVM_OPERATION_CREATION_ERROR,
          new String[][]{{"key", key.getKey()}, {"cause", exc.getMessage()}}, exc);
    }
    if (!isOfType(object, type)) {
      throw new EBVMInitializationException(EBVM_OPERATION_TYPE_ERROR,
          new String[][]{{"key", key.getKey()}, {"type", type},
            {"class", object.getClass().getName()}});
    }
    operation = (Operation) object;
    operation.setKey(key);
    operation.init(configuration);
    operations.put(key, operation);
    return operation;
  }

  /**
   * Destroys the operation of the key and forgets it; an unknown key does nothing.
   * @param key the operation key
   */
  public synchronized void discardOperation(OperationKey key) {
    Operation operation = (Operation) operations.remove(key);
    if (operation != null) operation.destroy();
  }

  private static boolean isOfType(Object object, String type) {
    if ("call".equals(type)) return object instanceof CallOperation;
    if ("enqueue".equals(type)) return object instanceof EnqueueOperation;
    if ("dequeue".equals(type)) return object instanceof DequeueOperation;
    return false;
  }
}
