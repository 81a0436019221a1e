/*
 * Static values shared by the container and its log context.
 */
package it.reply.sytel.exist.mina.container;

public class MinaUtils {
    
    public static final String SUBSYSTEM = "MINACONTAINER";
    
    /**
     * Set by MinaContainer.init from a system property, so it may be null.
     */
    public static String serverName;
    
}
