package it.reply.sytel.stubs.ejb;

import java.util.Properties;

import javax.ejb.embeddable.EJBContainer;

/**
 * Stand-in for the application server's EJB container: embedded OpenEJB deploying the beans of
 * META-INF/ejb-jar.xml (and META-INF/openejb-jar.xml, their remote JNDI names) found on the
 * classpath, with its remote access (ejbd) on 127.0.0.1 at the given port. Its java: names are
 * the beans' environments; new InitialContext() stays on jndi.properties' naming.
 */
public final class EmbeddedEJBContainer {

    private EmbeddedEJBContainer() {
    }

    public static EJBContainer start(int ejbdPort) {
        Properties properties = new Properties();
        properties.put("openejb.embedded.remotable", "true");
        properties.put("ejbd.bind", "127.0.0.1");
        properties.put("ejbd.port", String.valueOf(ejbdPort));
        properties.put("ejbds.disabled", "true");
        properties.put("admin.disabled", "true");
        properties.put(EJBContainer.APP_NAME, "exist");
        properties.put("openejb.additionnal.callers", ""); // no caller class deployed as a bean
        return EJBContainer.createEJBContainer(properties);
    }
}
