package it.reply.sytel.exist.client.ejb;

import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBException;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * This is the EJB remote client interface.
 */

public interface ExistBUSClient
extends EJBObject {

  /**
   * Send a request asynchronous message.
   * 
   * @param   ebIn    the input EBData.
   * 
   * @exception  EBException   If an exception occurs.
   */

  public void request(EBData ebIn)
    throws EBException, RemoteException;

  /**
   * Send a request reply synchronous message.
   * 
   * @param   ebIn   The input EBData.
   * @return  The output EBData.
   * 
   * @exception  EBException   If an exception occurs.
   */

  public EBData requestReply(EBData ebIn)
    throws EBException, RemoteException;

  /**
   * Get a request asynchronous message.
   * 
   * @param   ebIn  The input EBData.
   * @return  The output EBData.
   * 
   * @exception  EBException   If an exception occurs.
   */

  public EBData getRequest(EBData ebIn)
    throws EBException, RemoteException;

  /**
   * Get a reply in asynchronous mode.
   * 
   * @param   ebIn  The input EBData.
   * @return  The output EBData.
   * 
   * @exception  EBException   If an exception occurs.
   */

  public EBData getReply(EBData ebIn)
    throws EBException, RemoteException;

  /**
   * Send a reply in asynchronous mode.
   * 
   * @param   ebIn  The input EBData.
   * 
   * @exception  EBException   If an exception occurs.
   */

  public void sendReply(EBData ebIn)
    throws EBException, RemoteException;

}
