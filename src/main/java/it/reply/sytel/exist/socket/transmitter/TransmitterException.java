/*
 * Checked exception that carries a message and, through the two-argument constructor, the
 * underlying cause, so the stack trace of the lower-level failure is kept.
 */
package it.reply.sytel.exist.socket.transmitter;

/**
 * Raised by Transmitter implementations and by TransmitterFactory.
 */
public class TransmitterException extends Exception {

    private static final long serialVersionUID = 1L;

    public TransmitterException(String message) {
        super(message);
    }

    public TransmitterException(String message, Throwable cause) {
        super(message, cause);
    }

} // TransmitterException
