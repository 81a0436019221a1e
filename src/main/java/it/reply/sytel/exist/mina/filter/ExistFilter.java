package it.reply.sytel.exist.mina.filter;

import it.reply.sytel.exist.config.Configurable;

/**
 * This interface should be implemented from all the filter which want to access the Configuration file and
 * want to expose the Init method during the Bootstrap.
 */
public interface ExistFilter extends Configurable {

}
