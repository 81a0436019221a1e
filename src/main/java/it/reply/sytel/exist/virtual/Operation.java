package it.reply.sytel.exist.virtual;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.internal.InternalEBData;

/**
 * An operation of the virtual machine, built by the OperationManager from the <code>@class</code>
 * of its configuration element: the manager calls setKey, then init, and keeps the instance for
 * later calls until discardOperation, which calls destroy.<br>
 * One use is a perform (or internalPerform) followed by cleanUp, which makes the instance ready
 * for the next perform.
 */
public interface Operation {

  /**
   * Initializes the operation from its configuration element.
   * @param configuration the operation configuration
   */
  public void init(Configuration configuration) throws EBVMInitializationException;

  /**
   * Performs the operation on the given data.
   * @param data the input data
   * @return the result data, which may be the input instance itself
   */
  public EBData perform(EBData data) throws EBVMException;

  /**
   * Performs the operation on internal data: the operation works on its public data and the
   * result is stored back in the same internal data, which is returned.
   * @param data the input internal data
   * @return the internal data holding the result
   */
  public InternalEBData internalPerform(InternalEBData data) throws EBVMException;

  /**
   * Called after each perform, to make the operation ready for the next one.
   */
  public void cleanUp();

  /**
   * Releases every resource of the operation, which is not used any more.
   */
  public void destroy();

  /**
   * Sets the key the operation is registered under.
   * @param key the operation key
   */
  public void setKey(OperationKey key);

  /**
   * @param data the data the operation works on (non-null)
   * @return the service name this operation uses for the data
   */
  public String getServiceAlias(EBData data);
}
