/*
 * Exception type for the Axis2 container that passes a message ID, and optionally a parameter
 * table, up to EBException; two of its four constructors also attach a cause through initCause.
 */
package it.reply.sytel.exist.axis2.container;

import it.reply.sytel.exist.data.EBException;

public class Axis2ContainerException extends EBException {

    private static final long serialVersionUID = 2026626207467040385L;

    public Axis2ContainerException(String idMessage) {
        super(idMessage);
    }

    public Axis2ContainerException(String idMessage, String[][] params) {
        super(idMessage, params);
    }

    public Axis2ContainerException(String idMessage, Throwable cause) {
        super(idMessage);
        initCause(cause);
    }

    public Axis2ContainerException(String idMessage, String[][] params, Throwable cause) {
        super(idMessage, params);
        initCause(cause);
    }
}
