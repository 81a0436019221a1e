package it.reply.sytel.stubs.jndi;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * Stand-in for the application server's JNDI naming service: an in-memory directory for this JVM,
 * named as `initial-context-factory` in a JNDIContext configuration. It holds the JTA objects of
 * the Narayana transaction manager under "javax.transaction.UserTransaction" and
 * "javax.transaction.TransactionManager"; other names can be bound by the program.
 */
public class InMemoryInitialContextFactory implements InitialContextFactory {

    private static final Map<String, Object> NAMES = new HashMap<String, Object>();

    static {
        NAMES.put("javax.transaction.UserTransaction", com.arjuna.ats.jta.UserTransaction.userTransaction());
        NAMES.put("javax.transaction.TransactionManager", com.arjuna.ats.jta.TransactionManager.transactionManager());
    }

    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
        return new InMemoryContext();
    }

    private static class InMemoryContext extends InitialContext {

        InMemoryContext() throws NamingException {
            super(true);
        }

        public Object lookup(String name) throws NamingException {
            synchronized (NAMES) {
                if (!NAMES.containsKey(name)) {
                    throw new NameNotFoundException(name);
                }
                return NAMES.get(name);
            }
        }

        public Object lookup(Name name) throws NamingException {
            return lookup(name.toString());
        }

        public void bind(String name, Object value) throws NamingException {
            rebind(name, value);
        }

        public void rebind(String name, Object value) throws NamingException {
            synchronized (NAMES) {
                NAMES.put(name, value);
            }
        }

        public void unbind(String name) throws NamingException {
            synchronized (NAMES) {
                NAMES.remove(name);
            }
        }

        public void close() {
        }
    }
}
