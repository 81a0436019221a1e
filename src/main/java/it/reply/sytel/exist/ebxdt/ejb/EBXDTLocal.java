/*
 * Local counterpart of the remote transform operation: a caller passes a request and receives the
 * transformed request back.
 */
package it.reply.sytel.exist.ebxdt.ejb;

import it.reply.sytel.exist.data.EBException;
import it.reply.sytel.exist.internal.InternalEBData;

import javax.ejb.EJBLocalObject;

/**
 * EB-XDT Local Interface
 *
 * @stereotype <<EJB>>
 *
 */
public interface EBXDTLocal extends EJBLocalObject {

	public InternalEBData transform(InternalEBData data) throws EBException;

}
