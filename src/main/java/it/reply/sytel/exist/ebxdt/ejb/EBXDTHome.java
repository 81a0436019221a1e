package it.reply.sytel.exist.ebxdt.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Objects of this class are EJB RemoteHome Interface for EB-XDT.
 */
public interface EBXDTHome extends EJBHome {

	/**
	 * Fails with CreateException when the bean cannot read its configuration.
	 */
	public EBXDT create() throws RemoteException, CreateException;

}
