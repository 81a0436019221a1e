package it.reply.sytel.exist.connector.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * This is the EJB home interface.
 */

public interface ExistBUSConnectorHome
extends EJBHome {

  /**
   * Creates a connector. CreateException is thrown when the JNDI lookups or bus construction fail.
   */
  public ExistBUSConnector create()
  throws CreateException, RemoteException;

}
