package weblogic.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import org.apache.openejb.client.RemoteInitialContextFactory;

import it.reply.sytel.stubs.rmi.NarrowDelegate;

/**
 * Stand-in for the application server's client naming factory, as EBEJBStandalone names it for a
 * "t3://host:port" provider URL: hands the lookups on to the remote naming of the embedded EJB
 * container (OpenEJB's ejbd server) at the same host and port. It also names the
 * javax.rmi.PortableRemoteObject delegate its clients narrow with, unless one is set.
 */
public class WLInitialContextFactory implements InitialContextFactory {

    static {
        if (System.getProperty("javax.rmi.CORBA.PortableRemoteObjectClass") == null) {
            System.setProperty("javax.rmi.CORBA.PortableRemoteObjectClass", NarrowDelegate.class.getName());
        }
    }

    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
        Hashtable<Object, Object> ejbd = new Hashtable<Object, Object>(environment);
        ejbd.put(Context.PROVIDER_URL, ((String) environment.get(Context.PROVIDER_URL)).replaceFirst("^t3", "ejbd"));
        return new RemoteInitialContextFactory().getInitialContext(ejbd);
    }
}
