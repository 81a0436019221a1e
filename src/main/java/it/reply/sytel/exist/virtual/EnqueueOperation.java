package it.reply.sytel.exist.virtual;

import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.internal.InternalEBData;

/**
 * An operation of type "enqueue": it puts the data on a destination.
 */
public interface EnqueueOperation extends Operation {

  public EBData perform(EBData data)
      throws EBVMConnectionException, EBVMEnqueueException, EBVMInvalidDataException;

  public InternalEBData internalPerform(InternalEBData data)
      throws EBVMConnectionException, EBVMEnqueueException, EBVMInvalidDataException;
}
