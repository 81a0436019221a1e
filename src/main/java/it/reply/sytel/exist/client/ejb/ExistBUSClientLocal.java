package it.reply.sytel.exist.client.ejb;

import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBException;

import javax.ejb.EJBLocalObject;

/**
 * This is the EJB local client interface.
 */

public interface ExistBUSClientLocal
extends EJBLocalObject {

  /**
   * Send a request asynchronous message.
   * 
   * @param   ebIn    the input EBData.
   * 
   * @exception  EBException   If an exception occurs.
   */

  public void request(EBData ebIn)
    throws EBException;

  /**
   * Send a request reply synchronous message.
   * 
   * @param   ebIn   The input EBData.
   * @return  The output EBData.
   * 
   * @exception  EBException   If an exception occurs.
   */

  public EBData requestReply(EBData ebIn)
    throws EBException;

  /**
   * Get a request asynchronous message.
   * 
   * @param   ebIn  The input EBData.
   * @return  The output EBData.
   * 
   * @exception  EBException   If an exception occurs.
   */

  public EBData getRequest(EBData ebIn)
    throws EBException;

  /**
   * Get a reply in asynchronous mode.
   * 
   * @param   ebIn  The input EBData.
   * @return  The output EBData.
   * 
   * @exception  EBException   If an exception occurs.
   */

  public EBData getReply(EBData ebIn)
    throws EBException;

  /**
   * Send a reply in asynchronous mode.
   * 
   * @param   ebIn  The input EBData.
   * 
   * @exception  EBException   If an exception occurs.
   */

  public void sendReply(EBData ebIn)
    throws EBException;

}
