package it.reply.sytel.exist.connector.ejb;

import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBPublicException;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * This is the EJB remote connector interface.
 */

public interface ExistBUSConnector
extends EJBObject {

  /**
   * Send a request asynchronous message.
   * 
   * @param   ebInput    the input EBData.
   * 
   * @exception  EBPublicException   If an exception occurs.
   */

  public void request(EBData ebInput)
    throws EBPublicException, RemoteException;

  /**
   * Send a request reply synchronous message.
   * 
   * @param   ebInput   The input EBData.
   * @return  The output EBData.
   * 
   * @exception  EBPublicException   If an exception occurs.
   */

  public EBData requestReply(EBData ebInput)
    throws EBPublicException, RemoteException;

  /**
   * Send a reply in an asynchronous mode.
   * 
   * @param   ebInput The input EBData.
   * 
   * @exception  EBPublicException   If an exception occurs.
   */

  public void sendReply(EBData ebInput)
    throws EBPublicException, RemoteException;

  /**
   * Get a request asynchronous message.
   * 
   * @param   ebInput  The input EBData.
   * @return  The output EBData.
   * 
   * @exception  EBPublicException   If an exception occurs.
   */

  public EBData getRequest(EBData ebInput)
    throws EBPublicException, RemoteException;

  /**
   * Get a reply in asynchronous mode.
   * 
   * @param   ebInput The input EBData.
   * @return  The output EBData.
   * 
   * @exception  EBPublicException   If an exception occurs.
   */

  public EBData getReply(EBData ebInput)
    throws EBPublicException, RemoteException;

  /**
   * Publish a message in a topic.
   * 
   * @param   ebInput The input EBData.
   * 
   * @exception  EBPublicException   If an exception occurs.
   */

  public void sendMessage(EBData ebInput)
    throws EBPublicException, RemoteException;

  /**
   * Receive a message from a queue.
   * 
   * @param   ebInput The input EBData.
   * @return  The output EBData.
   * 
   * @exception  EBPublicException   If an exception occurs.
   */

  public EBData receiveMessage(EBData ebInput)
    throws EBPublicException, RemoteException;

  /**
   * Call an external service.
   * 
   * @param   ebInput The input EBData.
   * @return  The output EBData.
   * 
   * @exception  EBPublicException   If an exception occurs.
   */

  public EBData call(EBData ebInput)
    throws EBPublicException, RemoteException;

}
