package it.reply.sytel.exist.vtxm.jta;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/** 
 * Utility XA resource class used to retrieve a transaction ID. 
 * <br>
 * This class doesn't implement {@link javax.transaction.xa.XAResource#prepare(Xid) prepare} and 
 * {@link javax.transaction.xa.XAResource#rollback(Xid) rollback} operations, so in no case it should
 * be used as a <b>real</b> transactional resource.
 * 
 */
public class ReadXidXAResource
	implements XAResource
{
    /** The default transaction timeout */
    private static final int DEFAULT_TIMEOUT = 1000000;

    /** The transaction timeout */
    private int transactionTimeout;

	/** The Xid associated with this object */
	private Xid xid;

    /**
     * Setup this XA resource.
     */
    public ReadXidXAResource()
    {
        // The timeout starts at the default until setTransactionTimeout or start changes it.
        transactionTimeout = DEFAULT_TIMEOUT;
    }	
    
	/**
	 * Commit the global transaction specified by xid.
	 * 
	 * @param xid A global transaction identifier.
	 * @param onePhase If true, the resource manager should use a one-phase commit protocol to 
	 * commit the work done on behalf of xid.
	 * @exception XAException An error has occurred. Possible exceptions are: XA_RBROLLBACK, 
	 * XA_RBCOMMFAIL, XA_RBDEADLOCK, XA_RBINTEGRITY, XA_RBOTHER, XA_RBPROTO, XA_RBTIMEOUT, 
	 * XA_RBTRANSIENT, XA_RDONLY, XA_HEURHAZ, XA_HEURCOM, XA_HEURRB, XA_HEURMIX, XAER_ASYNC, 
	 * XAER_RMERR, XAER_NOTA, XAER_INVAL, or XAER_PROTO. If the resource manager did 
	 * not commit the transaction and the paramater onePhase is set to true, the resource 
	 * manager may throw one of the XA_RB* exceptions. Upon return, the resource manager 
	 * has rolled back the branch's work and has released all held resources.
	 */
    public void commit(final Xid xid, final boolean onePhase)
    	throws XAException
    {
    }

	/** 
	 * Ends the work performed on behalf of a transaction branch. The resource manager dissociates 
	 * the XA resource from the transaction branch specified and lets the transaction complete.
	 * <br> 
	 * If TMSUSPEND is specified in the flags, the transaction branch is temporarily suspended 
	 * in incomplete state. The transaction context is in a suspended state and must be resumed via 
	 * the start method with TMRESUME specified.
	 * <br>
	 * If TMFAIL is specified, the portion of work has failed. The resource manager may mark the 
	 * transaction as rollback-only
	 * <br>
	 * If TMSUCCESS is specified, the portion of work has completed successfully.
	 * 
	 * @param xid A global transaction identifier that is the same as what was used previously in 
	 * the start method.
	 * @param flags One of TMSUSPEND, TMFAIL, or TMSUCCESS.
	 * @exception XAException An error has occurred. Possible XAException values are XAER_RMERR, 
	 * XAER_RMFAIL, XAER_NOTA, XAER_INVAL, XAER_PROTO, or XA_RB*.
	 */
    public void end(Xid xid, final int flags)
    	throws XAException
    {
    	// only the parameter is cleared; the stored xid stays readable after delisting
    	xid = null;
    }

	/** 
	 * Tells the resource manager to forget about a heuristically completed transaction branch.
	 * 
	 * @exception XAException An error has occurred.
	 * Possible exception values are XAER_RMERR, XAER_RMFAIL, XAER_NOTA, XAER_INVAL, or XAER_PROTO.
	 */
    public void forget(final Xid xid)
    	throws XAException
    {
    }

	/** 
	 * This method returns the current transaction timeout value set for this 
	 * XAResource instance. If XAResource.setTransactionTimeout was not use prior
	 * to invoking this method, the return value is the default timeout 
	 * (i.e. DEFAULT_TIMEOUT); otherwise, the value used in the previous setTransactionTimeout
	 * call is returned.
	 * 
	 * @return the transaction timeout value in seconds.
	 * @exception XAException An error has occurred.
	 * Possible exception values are XAER_RMFAILA.
	 */
    public int getTransactionTimeout()
    	throws XAException
    {
    	// Reports seconds, per the contract above. It is DEFAULT_TIMEOUT unless
    	// setTransactionTimeout stored another value after the last start().
    	return transactionTimeout;
    }

	/** 
	 * Determines if the resource managers instance represented by the target object is the same
	 * as the resouce manager instance represented by the parameter XAResource.
	 * 
	 * @param resource An XAResource object whose resource manager instance is to be compared with the
	 * resource manager instance of the target object.
	 * @return true if it's the same RM instance; otherwise false.
	 * @exception XAException An error has occurred.
	 * Possible exception values are XAER_RMERR, XAER_RMFAILA.
	 */
    public boolean isSameRM(final XAResource resource)
    	throws XAException
    {
    	// Compares by identity. The transaction manager therefore treats only this very instance
    	// as the same resource manager and never merges its branch with another resource's branch.
    	return (resource == this);
    }

	/** 
	 * Ask the resource manager to prepare for a transaction commit of the transaction specified
	 * in xid.
	 * 
	 * @param xid A global transaction identifier.
	 * @return A value indicating the resource manager's vote on the outcome of the transaction. The
	 * possible values are: XA_RDONLY or XA_OK. If the resource manager wants to roll back the
	 * transaction, it should do so by raising an appropriate XAException in the prepare method.
	 * @exception XAException An error has occurred. Possible exception values are: XA_RB*, XAER_RMERR, 
	 * XAER_RMFAIL, XAER_NOTA, XAER_INVAL, or XAER_PROTO.
	 */
    public int prepare(final Xid xid)
    	throws XAException
    {
    	// The read-only vote lets the transaction manager leave this resource out of the commit
    	// phase. The no-op commit and rollback therefore never affect the outcome.
    	return XA_RDONLY;
    }

	/** 
	 * Obtain a list of prepared transaction branches from a resource manager. 
	 * <br>
	 * The transaction manager calls this method during recovery to obtain the
	 * list of transaction branches that are currently in prepared or heuristically
	 * completed states.
	 * <br>
	 * flags can be one of the following:
	 * TMSTARTRSCAN, TMENDRSCAN, TMNOFLAGS. TMNOFLAGS must be used when no other
	 * flags are set in the parameter.
	 * 
	 * @param flags One of TMSTARTRSCAN, TMENDRSCAN, TMNOFLAGS.
	 * @return The resource manager returns zero ore more XIDs for the
	 * transaction branches that are currently in a prepared or 
	 * heuristically completed state. If an error occurs during the operation, the
	 * resouce manager should throw the appropriate XAException.
	 * @exception XAException An error has occurred.
	 * Possible exception values are: XAER_RMERR, XAER_RMFAILA.
	 */
    public Xid[] recover(final int flags)
    	throws XAException
    {
    	// No prepared state is ever kept, so recovery always finds nothing.
    	return new Xid[0];
    }

	/** 
	 * Inform the resource manager to roll back work done on behalf of a
	 * transaction branch.
	 * @param xid A global transaction identifier for the transaction
	 * branch to be rolled back.
	 * @exception XAException or XAER_NOTA. If rollback was unsuccessful, it may
	 * throw one of the XA_HEUR* exceptions.
	 */
    public void rollback(final Xid xid)
    	throws XAException
    {
    }

	/** 
	 * Set the transaction timeout for this XAResource instance.
	 * <br>
	 * Once set, this timeout value is effective until setTransactionTimeout is invoked
	 * again with a different value. To reset the timeout value to the default value used by the
	 * resource manager, set the value to zero.
	 * <br>
	 * If the timeout operation is performed successfully, the method returns true; otherwise false. 
	 * @param tto The transaction timeout value in seconds.
	 * @return true if the transaction timeout value is set successfully; otherwise false.
	 * @exception XAException An error has occurred.
	 * Possible exception values are XAER_RMFAIL, or XAER_INVAL.
	 */
    public boolean setTransactionTimeout(final int tto)
    	throws XAException
    {
    	// Zero resets the timeout to the default. Any other value is stored as given, negatives
    	// included.
    	transactionTimeout = (tto==0 ? DEFAULT_TIMEOUT : tto);
        
        // Always reports success, since no value is rejected.
        return true;
    }

	/** 
	 * Start work on behalf of a transaction branch specified in xid.
	 * @param xid A global transaction identifier to be associated with the resource
	 * @param flags One of TMNOFLAGS, TMJOIN, or TMRESUME.
	 * @exception XAException if an error occurs.
	 */
    public void start(final Xid xid, final int flags)
    	throws XAException
    {
    	// Each start overwrites the previous xid. Sharing an instance between threads would mix up
    	// their ids, which is why the manager keeps one per thread.
    	this.xid = xid;
    	// Every new branch association restores the default timeout, discarding an earlier
    	// setTransactionTimeout value.
    	transactionTimeout = DEFAULT_TIMEOUT;
    }
    
	/**
	 * Get the retrieved xid.
	 * @return The retrieved xid, or <code>null</code> if none
	 */
    public Xid getXid()
    {
    	// Returns the xid from the latest start(). It stays readable after end(), and it is null
    	// only before the first start().
    	return xid;
    }
}
