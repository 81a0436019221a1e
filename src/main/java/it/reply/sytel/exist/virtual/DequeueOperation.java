package it.reply.sytel.exist.virtual;

import it.reply.sytel.exist.data.TID;

/**
 * An operation of type "dequeue": perform returns a message selected by the filter set just
 * before it. Each message received must then be acknowledged.
 */
public interface DequeueOperation extends Operation {

  /**
   * Sets the filter selecting the message the next perform returns, such as
   * <code>SERVICE = 'SV' AND SYSTEM = 'S1'</code>.
   * @param filter the message selector
   */
  public void setFilter(String filter);

  /**
   * Acknowledges the message received with the given TID.
   * @param tid the TID of the received message
   */
  public void acknowledge(TID tid) throws EBVMException;

  /**
   * Acknowledges every message received and not acknowledged yet.
   */
  public void acknowledgeAll() throws EBVMException;
}
