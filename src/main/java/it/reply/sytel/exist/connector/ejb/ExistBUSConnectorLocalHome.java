package it.reply.sytel.exist.connector.ejb;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/**
 * This is the EJB Local home interface.
 */

public interface ExistBUSConnectorLocalHome
extends EJBLocalHome {

  /**
   * Creates a local connector. CreateException is thrown when the JNDI lookups or bus construction
   * fail.
   */
  public ExistBUSConnectorLocal create()
  throws CreateException;

}
