/*
 * Internal error of the Mina container, identified by an error id with an optional token table and
 * cause.
 */
package it.reply.sytel.exist.mina.container;

import it.reply.sytel.exist.internal.EBInternalException;

public class MinaContainerException extends EBInternalException {

    /**
     * serialVersionUID 
     */
    private static final long serialVersionUID = -7497109891972296108L;

    public MinaContainerException(String errorid) {
        super(errorid);
    }

    public MinaContainerException(String errorid, String[][] tokens) {
        super(errorid, tokens);
    }

    /**
     * Here the cause goes straight to the superclass constructor instead of through initCause.
     */
    public MinaContainerException(String errorid, Throwable t) {
        super(errorid, t);
    }

    public MinaContainerException(String errorid, String[][] tokens, Throwable t) {
        super(errorid, tokens, t);
    }
}
