package it.reply.sytel.exist.config;

/**
 * An object named by a configuration could not be created.
 */
public class CreationException extends Exception {

    public CreationException(String message, Throwable cause) {
        super(message, cause);
    }
}
