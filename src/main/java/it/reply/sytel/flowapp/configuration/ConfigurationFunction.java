package it.reply.sytel.flowapp.configuration;

import java.util.List;

/**
 * 
 * This interface copes with currently accepted standards.
 * 
 */
public interface ConfigurationFunction {

  /**
   * Evaluates the given function. Values in args are those returned by
   * the execution of paths given as arguments (or the actual arguments,
   * if primitive values).
   */
  public Object call(List<?> args);
}
