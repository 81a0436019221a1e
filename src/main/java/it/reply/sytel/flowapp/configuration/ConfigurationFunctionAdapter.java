package it.reply.sytel.flowapp.configuration;

import java.util.List;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;

/**
 * 
 * This class implements an adapter elegantly hiding jaxen dependencies.
 * No defaults are provided.
 *
 */
class ConfigurationFunctionAdapter implements Function {

  private ConfigurationFunction function;

  ConfigurationFunctionAdapter(ConfigurationFunction function) {
    this.function = function;
  }

  /**
   * The jaxen context is ignored. Only the evaluated argument values reach the function, and its
   * result is returned unchanged.
   */
  public Object call(Context context, List args) throws FunctionCallException {
    return function.call(args);
  }
}
