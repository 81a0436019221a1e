package it.reply.sytel.exist.config;

/**
 * A configuration could not be read or does not hold what was asked for.
 */
public class ConfigurationException extends Exception {

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
