package it.reply.sytel.exist.ebxdt.ejb;

import it.reply.sytel.exist.data.EBException;
import it.reply.sytel.exist.internal.InternalEBData;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Objects of this class are EJB Remote Interface for EB-XDT.
 */
public interface EBXDT extends EJBObject {

	/**
	 * Transforms the data carried by the given request.
	 */
    public InternalEBData transform(InternalEBData internalData) throws RemoteException, EBException;

}
