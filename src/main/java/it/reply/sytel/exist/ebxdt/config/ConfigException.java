package it.reply.sytel.exist.ebxdt.config;

import it.reply.sytel.exist.ebxdt.EBXDTException;

/**
 * The EBXDT configuration file could not be read or does not hold what was asked for.
 * It is an EBXDTException, so callers that catch EBXDTException also catch it.
 */
public class ConfigException extends EBXDTException {

    private static final long serialVersionUID = 1L;

    public ConfigException(String message) {
        super(message);
    }

    public ConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
