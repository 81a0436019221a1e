package it.reply.sytel.exist.virtual;

import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.internal.InternalEBData;

/**
 * An operation of type "call": it processes the data and returns the result.
 */
public interface CallOperation extends Operation {

  public EBData perform(EBData data)
      throws EBVMConnectionException, EBVMCallException, EBVMInvalidDataException;

  public InternalEBData internalPerform(InternalEBData data)
      throws EBVMConnectionException, EBVMCallException, EBVMInvalidDataException;
}
