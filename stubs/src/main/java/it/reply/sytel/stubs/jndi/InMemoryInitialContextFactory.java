/*
 * All contexts made by this factory share one JVM-wide map, locked on itself, whose keys are full
 * '/'-joined names. A subcontext is stored as a marker value, and looking it up returns a context
 * that puts its prefix in front of every name.
 */
package it.reply.sytel.stubs.jndi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * Stand-in for the application server's JNDI naming service: an in-memory directory for this JVM,
 * named as `initial-context-factory` in a JNDIContext configuration. It holds the JTA objects of
 * the Narayana transaction manager under "javax.transaction.UserTransaction" and
 * "javax.transaction.TransactionManager"; other names can be bound by the program. Subcontexts
 * ("jdbc/ExistDS") are kept as '/'-separated keys.
 */
public class InMemoryInitialContextFactory implements InitialContextFactory {

    private static final Map<String, Object> NAMES = new HashMap<String, Object>();

    private static final Object SUBCONTEXT = new Object();

    static {
        NAMES.put("javax.transaction.UserTransaction", com.arjuna.ats.jta.UserTransaction.userTransaction());
        NAMES.put("javax.transaction.TransactionManager", com.arjuna.ats.jta.TransactionManager.transactionManager());
    }

    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
        return new InMemoryContext("");
    }

    private static class InMemoryContext extends InitialContext {

        private final String prefix;

        InMemoryContext(String prefix) throws NamingException {
            super(true);
            this.prefix = prefix;
        }

        public Object lookup(String name) throws NamingException {
            synchronized (NAMES) {
                if (!NAMES.containsKey(prefix + name)) {
                    throw new NameNotFoundException(name);
                }
                Object value = NAMES.get(prefix + name);
                return value == SUBCONTEXT ? new InMemoryContext(prefix + name + "/") : value;
            }
        }

        public Context createSubcontext(String name) throws NamingException {
            rebind(name, SUBCONTEXT);
            return new InMemoryContext(prefix + name + "/");
        }

        public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
            String parent = name.length() == 0 || name.equals(".") ? prefix : prefix + name + "/";
            List<NameClassPair> children = new ArrayList<NameClassPair>();
            synchronized (NAMES) {
                for (Map.Entry<String, Object> entry : NAMES.entrySet()) {
                    String child = entry.getKey();
                    if (child.startsWith(parent) && child.indexOf('/', parent.length()) < 0) {
                        Object value = entry.getValue();
                        String className = value == SUBCONTEXT ? Context.class.getName() : value.getClass().getName();
                        children.add(new NameClassPair(child.substring(parent.length()), className));
                    }
                }
            }
            final java.util.Iterator<NameClassPair> iterator = children.iterator();
            return new NamingEnumeration<NameClassPair>() {
                public boolean hasMore() { return iterator.hasNext(); }
                public NameClassPair next() { return iterator.next(); }
                public boolean hasMoreElements() { return iterator.hasNext(); }
                public NameClassPair nextElement() { return iterator.next(); }
                public void close() { }
            };
        }

        public Object lookup(Name name) throws NamingException {
            return lookup(name.toString());
        }

        public void bind(String name, Object value) throws NamingException {
            // An existing binding is replaced here, unlike Context.bind, which throws
            // NameAlreadyBoundException.
            rebind(name, value);
        }

        public void rebind(String name, Object value) throws NamingException {
            synchronized (NAMES) {
                NAMES.put(prefix + name, value);
            }
        }

        public void unbind(String name) throws NamingException {
            synchronized (NAMES) {
                NAMES.remove(prefix + name);
            }
        }

        public void close() {
        }
    }
}
