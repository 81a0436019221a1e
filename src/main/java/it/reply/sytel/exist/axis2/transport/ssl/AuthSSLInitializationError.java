package it.reply.sytel.exist.axis2.transport.ssl;

/**
 * <p>
 * Signals fatal errors during SSL socket initialization. 
 * </p>
 */
public class AuthSSLInitializationError extends Error {

    private static final long serialVersionUID = 1084127867528007614L;

    /**
     * This is an Error, not an Exception, so catch (Exception) blocks do not intercept it.
     */
    public AuthSSLInitializationError() {
        super();
    }

    public AuthSSLInitializationError(final String message) {
        super(message);
    }

}
