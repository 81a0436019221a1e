/*
 * Wraps an executor filter around a cached thread pool, so events reaching this point of the chain
 * are handed to pool threads that are created on demand and reused when idle. init only reads the
 * optional name attribute for logging and changes nothing about the pool.
 */
package it.reply.sytel.exist.mina.filter.executor;

import it.reply.sytel.exist.config.Configurable;
import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.mina.handler.RequestReplyEXistServiceCallHandler;

import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.apache.mina.filter.executor.ExecutorFilter;

public class CachedThreadPool extends ExecutorFilter implements Configurable {

    private static Logger log = EAILogger.getLogger(RequestReplyEXistServiceCallHandler.class);

    public CachedThreadPool() {
        super(Executors.newCachedThreadPool());
    }

    @Override
    public void init(Configuration conf) throws InitializationException {
        String filterName = conf.get("@name", "CachedThreadPool");
        log.debug("Initializing CachedThreadPool: '" + filterName + "'");
    }
}
