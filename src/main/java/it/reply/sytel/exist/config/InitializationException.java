package it.reply.sytel.exist.config;

/**
 * A configurable object could not be initialized from its configuration.
 */
public class InitializationException extends Exception {

    public InitializationException(String message) {
        super(message);
    }

    public InitializationException(String message, Throwable cause) {
        super(message, cause);
    }

    public InitializationException(Throwable cause) {
        super(cause);
    }
}
