/*
 * Carries a map of named environment entries that the EBEnvironment field getters look up by key.
 */
package it.reply.sytel.exist.data.providers;

import java.util.HashMap;

public class EBEnvironmentInputDataProvider extends InputDataProvider {

  private HashMap environment;

  public HashMap getEnvironment() {
    return environment;
  }

  public EBEnvironmentInputDataProvider(HashMap environment) {
    this.environment = environment;
  }
}
