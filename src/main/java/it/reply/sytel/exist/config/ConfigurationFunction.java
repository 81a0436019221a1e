/*
 * Argument-list callback that ConfigurationFunctionAdapter exposes to Jaxen as an XPath function.
 */
package it.reply.sytel.exist.config;

import java.util.List;

public interface ConfigurationFunction {

    Object call(List args);

}
