/*
 * Builds a JNDI environment from the attributes of one configuration node and uses it to open and
 * close naming contexts. loadConfiguration must run first: it replaces the properties field, which
 * getInitialContext then passes to each new InitialContext, and closeContext releases a context
 * once lookups are done. Naming failures while opening are logged and rethrown as
 * EBStatisticsException with the id EBSTATISTICS_INIT_ERROR, while failures on close are only
 * logged.
 */
package it.reply.sytel.exist.statistics;

import it.reply.sytel.exist.configuration.XMLConfig;
import it.reply.sytel.exist.log.EAILogger;

import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

public class ConnectionParam {

    private static Logger logger             = EAILogger.getLogger(ConnectionParam.class);

    /**
     * JNDI environment. It stays null until loadConfiguration runs, and each call replaces it with
     * a fresh set of values.
     */
    private Properties    properties         = null;

    /**
     * XPaths of the attributes, relative to the node passed to loadConfiguration.
     */
    private static String xpathJNDIFactory   = "@jndi_factory";
    private static String xpathProviderUrl   = "@provider_url";
    private static String xpathUser          = "@user";
    private static String xpathPassword      = "@password";


    public void loadConfiguration(Node connectionParamNode) throws EBStatisticsException {
        logger.debug("ConnectionParam load Param Node = " + connectionParamNode);

        String initialContextFactory = XMLConfig.get(connectionParamNode, xpathJNDIFactory, null);
        String URL = XMLConfig.get(connectionParamNode, xpathProviderUrl, null);
        // User and password are read through getDecrypted, while the factory and URL are read as
        // plain values. Each of the four values defaults to null when its attribute is absent.
        String user = XMLConfig.getDecrypted(connectionParamNode, xpathUser, null);
        String password = XMLConfig.getDecrypted(connectionParamNode, xpathPassword, null);
        properties = new Properties();
        // A value is stored only when it is present, because Properties rejects null values. A
        // missing attribute therefore leaves its JNDI key unset.
        if (initialContextFactory != null)
            properties.put("java.naming.factory.initial", initialContextFactory);
        if (URL != null)
            properties.put("java.naming.provider.url", URL);
        if (user != null)
            properties.put("java.naming.security.principal", user);
        if (password != null)
            properties.put("java.naming.security.credentials", password);
		logger.debug("INITIAL_CONTEX_FACTORY .. = " + initialContextFactory);
		logger.debug("URL ..................... = " + URL);
		logger.debug("USER .................... = " + user);
		// The password is masked in the log, so the log shows only whether a password is set.
		logger.debug("PASSWORD ................ = " + (password != null ? "********" : null));

    }


    public InitialContext getInitialContext() throws EBStatisticsException {
        try {
            return new InitialContext(properties);
        } catch (NamingException namingExc) {
            logger.error("An error occurred creating the initial context.", namingExc);
            throw new EBStatisticsException("EBSTATISTICS_INIT_ERROR", new String[][] {
                new String[] {
                    "class", "InitialContext" },
                new String[] {
                    "exception", namingExc.getMessage() } });
        }
    }


    public void closeContext(InitialContext context) {
        try {
            // A null context is ignored and any close error is only logged, so this method can be
            // called from finally blocks without throwing.
            if (context != null)
                context.close();
        } catch (Exception exc) {
            logger.error("An error occurred closing the context.", exc);
        }
    }



}
