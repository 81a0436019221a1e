package it.reply.sytel.exist.security;

import it.reply.sytel.exist.security.callers.Caller;

import java.util.LinkedList;

/**
 * The callers of the current thread, kept as a stack: the entry points push the caller of the
 * request they serve and pop it when the request is done (see EBAxisServlet).
 */
public class SecurityContext {

    private static final SecurityContext instance = new SecurityContext();

    private final ThreadLocal<LinkedList<Caller>> callers = ThreadLocal.withInitial(LinkedList::new);

    private SecurityContext() {
    }

    public static SecurityContext instance() {
        return instance;
    }

    public void push(Caller caller) {
        callers.get().addFirst(caller);
    }

    /**
     * Removes the latest caller of this thread; nothing happens when there is none.
     */
    public void pop() {
        LinkedList<Caller> stack = callers.get();
        if (!stack.isEmpty())
            stack.removeFirst();
    }
}
