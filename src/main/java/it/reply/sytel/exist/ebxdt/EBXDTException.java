package it.reply.sytel.exist.ebxdt;

/**
 * A transformation of the EBXDT component could not be loaded or applied.
 */
public class EBXDTException extends Exception {

    private static final long serialVersionUID = 1L;

    public EBXDTException(String message) {
        super(message);
    }

    public EBXDTException(String message, Throwable cause) {
        super(message, cause);
    }
}
