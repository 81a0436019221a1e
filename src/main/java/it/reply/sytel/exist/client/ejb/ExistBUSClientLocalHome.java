package it.reply.sytel.exist.client.ejb;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/**
 * This is the EJB home interface.
 */

public interface ExistBUSClientLocalHome
extends EJBLocalHome {

  /**
   * Runs bean creation and returns a new local client reference.
   */
  public ExistBUSClientLocal create()
  throws CreateException;

}
