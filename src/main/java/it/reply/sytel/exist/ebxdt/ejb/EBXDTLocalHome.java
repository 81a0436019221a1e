package it.reply.sytel.exist.ebxdt.ejb;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/**
 * EJB LocalHome Interface for EB-XDT.
 *
 * @stereotype <<EJB>>
 *
 */
public interface EBXDTLocalHome extends EJBLocalHome {

	/**
	 * Fails with CreateException when the bean cannot read its configuration.
	 */
	public EBXDTLocal create() throws CreateException;

}
