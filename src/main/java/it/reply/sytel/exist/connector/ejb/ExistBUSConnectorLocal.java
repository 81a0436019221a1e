package it.reply.sytel.exist.connector.ejb;

import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBPublicException;

import javax.ejb.EJBLocalObject;

/**
 * This is the EJB Local connector interface.
 */

public interface ExistBUSConnectorLocal
extends EJBLocalObject {

  /**
   * Send a request asynchronous message.
   * 
   * @param   ebIn    the input EBData.
   * 
   * @exception  EBPublicException   If an exception occurs.
   */

  public void request(EBData ebIn)
    throws EBPublicException;

  /**
   * Send a request reply synchronous message.
   * 
   * @param   ebIn   The input EBData.
   * @return  The output EBData.
   * 
   * @exception  EBPublicException   If an exception occurs.
   */

  public EBData requestReply(EBData ebIn)
    throws EBPublicException;

  /**
   * Receive a remote call in asynchronous mode.
   * 
   * @param   ebIn   The input EBData.
   * @return  The output EBData.
   * 
   * @exception     EBPublicException   If an exception occurs.
   */

  public EBData getRequest(EBData ebIn)
  throws EBPublicException;

  /**
   * Get a remote call reply in asynchronous mode.
   * 
   * @param   ebIn    The input EBData.
   * @return  The output EBData.
   * 
   * @exception     EBPublicException   If an exception occurs.
   */

  public EBData getReply(EBData ebIn)
  throws EBPublicException;

  /**
   * Send a remote call reply in asynchronous mode.
   * 
   * @param   ebIn   The input EBData.
   * 
   * @exception     EBPublicException   If an exception occurs.
   */

  public void sendReply(EBData ebIn)
  throws EBPublicException;

  /**
   * Publish a message in a topic.
   * 
   * @param   ebIn   The input EBData.
   * 
   * @exception     EBPublicException   If an exception occurs.
   */

  public void sendMessage(EBData ebIn)
  throws EBPublicException;

  /**
   * Receive a message from a queue.
   * 
   * @param   ebIn   The input EBData.
   * @return  The output EBData.
   * 
   * @exception     EBPublicException   If an exception occurs.
   */

  public EBData receiveMessage(EBData ebIn)
  throws EBPublicException;

  /**
   * Call an external service.
   * 
   * @param   ebIn   The input EBData.
   * @return  The output EBData.
   * 
   * @exception     EBPublicException   If an exception occurs.
   */

  public EBData call(EBData ebIn)
  throws EBPublicException;

}
