/*
 * Synchronized LIFO pool of reusable EBAxis2ContainerInOut instances. getContainer pops the last
 * released container, or builds a new one when the stack is empty, and releaseContainer pushes a
 * container back, logging and ignoring null.
 */
package it.reply.sytel.exist.axis2.container;

import it.reply.sytel.exist.log.EAILogger;

import java.util.EmptyStackException;
import java.util.Stack;

import org.apache.log4j.Logger;

public class EBAxis2ContainerInOutPool {

    private static Logger logger = EAILogger.getLogger(EBAxis2ContainerInOutPool.class);
    private Stack containerStack = new Stack();

    public EBAxis2ContainerInOutPool() {
        super();
    }

    public synchronized EBAxis2ContainerInOut getContainer() {
        try {
            if (logger.isDebugEnabled())
                logger.debug("InOut Container requested. Current pool size: " + containerStack.size());
            EBAxis2ContainerInOut container = (EBAxis2ContainerInOut) containerStack.pop();
            if (logger.isDebugEnabled())
                logger.debug("InOut Container found in pool. New pool size: " + containerStack.size());
            return container;
        }
        catch (EmptyStackException ese) {
            if (logger.isDebugEnabled())
                logger.debug("InOut Pool is empty. Creating new container.");
            // Because containers are created on demand, getContainer never waits for a release and
            // never returns null; the new container registers for reload events in its
            // constructor.
            return new EBAxis2ContainerInOut();
        }
    }

    public synchronized void releaseContainer(EBAxis2ContainerInOut container) {
        if (container != null) {
            // There is no size check, so every non-null release grows the stack by one.
            containerStack.push(container);
            if (logger.isDebugEnabled())
                logger.debug("InOut Container released. Pool size: " + containerStack.size());
        }
        else {
            logger.warn("Received a null InOut Container to release");
        }
    }
}
