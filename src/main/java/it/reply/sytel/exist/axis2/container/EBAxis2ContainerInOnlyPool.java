/*
 * Synchronized LIFO pool of reusable EBAxis2ContainerInOnly instances. getContainer pops the most
 * recently released container, or constructs a new one when the stack is empty, and
 * releaseContainer pushes a container back. The stack has no size limit, so it grows by one with
 * each non-null release.
 */
package it.reply.sytel.exist.axis2.container;

import it.reply.sytel.exist.log.EAILogger;

import java.util.EmptyStackException;
import java.util.Stack;

import org.apache.log4j.Logger;

public class EBAxis2ContainerInOnlyPool {

    private static Logger logger = EAILogger.getLogger(EBAxis2ContainerInOnlyPool.class);
    private Stack containerStack = new Stack();

    public EBAxis2ContainerInOnlyPool() {
        super();
    }

    public synchronized EBAxis2ContainerInOnly getContainer() {
        try {
            if (logger.isDebugEnabled())
                logger.debug("InOnly Container requested. Current pool size: " + containerStack.size());
            EBAxis2ContainerInOnly container = (EBAxis2ContainerInOnly) containerStack.pop();
            if (logger.isDebugEnabled())
                logger.debug("InOnly Container found in pool. New pool size: " + containerStack.size());
            return container;
        }
        catch (EmptyStackException ese) {
            if (logger.isDebugEnabled())
                logger.debug("InOnly Pool is empty. Creating new container.");
            // A newly built container registers itself as a configuration listener in its own
            // constructor, so containers created here also receive reload events.
            return new EBAxis2ContainerInOnly();
        }
    }

    public synchronized void releaseContainer(EBAxis2ContainerInOnly container) {
        if (container != null) {
            containerStack.push(container);
            if (logger.isDebugEnabled())
                logger.debug("InOnly Container released. Pool size: " + containerStack.size());
        }
        else {
            logger.warn("Received a null InOnly Container to release");
        }
    }
}
