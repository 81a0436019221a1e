package it.reply.sytel.exist.config;

import java.util.LinkedList;
import java.util.List;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;

/**
 * The XPath function current(): the node that the configuration is evaluating from, kept per
 * thread. Evaluations may nest, so the nodes are kept as a stack.
 */
public class CurrentFunction implements Function {

    private static final ThreadLocal<LinkedList<Object>> CURRENT = ThreadLocal.withInitial(LinkedList::new);

    public static void putCurrent(Object node) {
        CURRENT.get().addFirst(node);
    }

    public static void removeCurrent() {
        LinkedList<Object> stack = CURRENT.get();
        if (!stack.isEmpty()) stack.removeFirst();
    }

    public Object call(Context context, List args) throws FunctionCallException {
        if (!args.isEmpty()) throw new FunctionCallException("current() takes no arguments");
        LinkedList<Object> stack = CURRENT.get();
        List<Object> ret = new LinkedList<>();
        if (!stack.isEmpty()) ret.add(stack.getFirst());
        return ret;
    }
}
