package it.reply.sytel.exist.client.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * This is the EJB home interface.
 */

public interface ExistBUSClientHome
extends EJBHome {

  /**
   * Runs bean creation and returns a new remote client reference.
   */
  public ExistBUSClient create()
  throws CreateException, RemoteException;

}
