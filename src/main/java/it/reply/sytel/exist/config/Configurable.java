package it.reply.sytel.exist.config;

/**
 * Indicates an object which have to be configured by a <CODE>Configuration</CODE> object.
 * Any exception that may happen must be encapsulated inside an InitializationException.
 * 
 */
public interface Configurable
{
    /**
     * Initializes this object from the given configuration.
     * Any configuration exception that may occur must be encapsulated into an InitializationException.
     */
    public void init(Configuration conf) throws InitializationException;
}
