/*
 * Keeps one process-wide manager that reads ValidatorManager.xml, builds SubSystemValidators at
 * once for sub-systems marked "startup" and keeps the configuration of the others so they are
 * built on first lookup. The static validate resolves the sub-system named by the context's
 * VContext.subSystem field and delegates to it. The manager listens for changes to the file, then
 * releases and rebuilds both maps while holding the instance lock. A failed rebuild is stored and
 * thrown by every lookup until a later reload succeeds.
 */
package it.reply.sytel.exist.internal.data.validation;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationCache;
import it.reply.sytel.exist.config.ConfigurationEvent;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.config.ConfigurationListener;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.log.EAILogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Validation manager: singleton
 */
public final class ValidatorManager implements ConfigurationListener {

  private static Logger logger = EAILogger.getLogger(ValidatorManager.class);

  /**
   * Riferimento al file di configurazione.
   */
  private static final String CONFIGURATION_FILE = "ValidatorManager.xml";

  /**
   * Identificativo dell'errore di configurazione.
   */
  public static final String VALIDATION_ERROR_CONFIGURATION =
                                      "VALIDATION_ERROR_CONFIGURATION";


  /**
   * Identificativo dell'errore di creazione del validatore.
   */
  public static final String VALIDATOR_ERROR_CREATION = "VALIDATOR_ERROR_CREATION";

  public static final String VALIDATION_ERROR_GENERIC = "VALIDATION_ERROR_GENERIC";

  /**
   * Built validators keyed by sub-system id; a lazily configured id moves from the second map into
   * this one when it is first looked up.
   */
  private Map subSystemsValidatorsInstance;
  private Map subSystemsValidatorsLazyStartup;

  /**
   * Node with type='validators' under the root, handed to every SubSystemValidators built; each
   * init replaces it, so a reload affects only sub-systems built afterwards.
   */
  Configuration validatorsConf;

  /** Error of the last failed reload, null when the rules in use were loaded. */
  private ValidatorException reloadError = null;

  private static ValidatorManager instance = null;

  /**
   * init runs before registration, so a configuration failure leaves instance() without a manager
   * and the next call tries again; a failed registration is only logged, and the manager then
   * works without reacting to later file changes.
   */
  private ValidatorManager() throws ValidatorException {
    logger.info("BEGIN ValidatorManager");

    subSystemsValidatorsInstance = new HashMap();
    subSystemsValidatorsLazyStartup = new HashMap();

    init();

    try {
      ConfigurationCache.instance().addWeakConfigurationListener(this, CONFIGURATION_FILE);
    } catch (ConfigurationException e) {
      logger.error("Error during registering listeners, class = ValidatorManager", e);
      e.printStackTrace();
    }

    logger.info("END ValidatorManager");
  }

  /**
   * Locks on the class, whereas reload and lookup lock on the instance, so creation does not block
   * them.
   */
  public static synchronized ValidatorManager instance() throws ValidatorException {
    if (instance == null) {
      instance = new ValidatorManager();
    }
    return instance;
  }

  /**
   * Inizializza l'istanza del manager.
   * @throws ValidatorException eccezione relativa al service
   */
  private void init() throws ValidatorException {

    // A new Configuration is made on every init, so a reload reads the file's current contents.
    Configuration conf = new Configuration(CONFIGURATION_FILE);

    logger.debug("BEGIN init");
    try {
      Configuration config = conf.getSubConfiguration("/ValidatorManager");

      Configuration[] subSystemList = config.getSubConfigurations("SubSystem");

      this.validatorsConf = config.getSubConfiguration("*[@type='validators']");

      // Crea i SubSystem con policy startup, memorizza la configurazione degli altri
      for (int i = 0; i < subSystemList.length; i++) {
        Configuration subSystemConf = subSystemList[i];

        String idSubSystem = subSystemConf.get("@id-subsystem");
        String creationPolicy = subSystemConf.get("@creation-policy");

        // Any policy other than "startup" is stored for lazy creation.
        if (creationPolicy.equals("startup")) {
          logger.debug("The SubSystem '" + idSubSystem + "' has the creationPolicy 'startup'."
              + " Execute the SubSystem creation.");
          // Only ConfigurationException is caught here, so a ValidatorException from building a
          // sub-system ends the loop; entries added earlier stay in the maps.
          createAndStoreSubSystem(idSubSystem, subSystemConf);
        } else {
          logger.debug("The SubSystem '" + idSubSystem + "' has the creationPolicy 'lazy'."
              + " No execute the SubSystem creation.");
          // With a repeated id, the later SubSystem entry replaces the earlier one.
          this.subSystemsValidatorsLazyStartup.put(idSubSystem, subSystemConf);
        }
      }
    } catch (ConfigurationException exc) {
      logger.error("Initialization error", exc);
      throw new ValidatorException(VALIDATION_ERROR_CONFIGURATION,
          new String[][]{{"method", "init()"}, {"cause", exc + ""}}, exc);
    }

    logger.debug("END init");
  }

  /**
   * Esegue la validazione di data.
   * @param data data
   * @param context context
   * @return true, se la validazione non restituisce errori
   * @throws ValidatorException eccezione relativa al service
   */
  public static boolean validate(EBData data, ValidatorContext context)
                                                    throws ValidatorException {
    logger.debug("BEGIN validate(EBData data, ValidatorContext context)");

    // The first call builds the manager and can throw its configuration error.
    ValidatorManager validatorManager = ValidatorManager.instance();
    SubSystemValidators subSystemValidators = 
      validatorManager.getSubSystemValidators(
          context.getFieldAsString("VContext.subSystem"));

    boolean validate = true;

    // An id with no entry in either map is not an error: the data counts as valid and true is
    // returned.
    if (subSystemValidators == null) {
      logger.debug("For SubSystem '" + context.getFieldAsString("VContext.subSystem")
          + "' validations are not expected");
    } else {
      validate = subSystemValidators.validate(data, context);
    }

    logger.debug("END validate(EBData data, ValidatorContext context)");

    return validate;
  }

  /**
   * Because the old sub-systems are released first, a failing init can leave the maps empty or
   * partly filled; reloadError keeps lookups from using them. For example, a reload that fails
   * sets reloadError, each validate then throws it, and the next successful reload clears it.
   */
  public synchronized void configurationLoaded(ConfigurationEvent evt) {
    logger.info("Configuration changed signaled");
    try {
      // The old subsystems are released before rebuilding. If init() fails, validation throws
      // the reload error until a later reload succeeds.
      this.releaseAllObject();
      init();
      reloadError = null;
    } catch (Exception exc) {
      logger.error("ValidatorManager - Error reloading configuration", exc);
      // Catching Exception also turns runtime failures during the rebuild into the stored
      // configuration error.
      reloadError = new ValidatorException(VALIDATION_ERROR_CONFIGURATION,
          new String[][]{{"method", "configurationLoaded()"}, {"cause", exc + ""}}, exc);
    }
  }

  public void configurationDiscarded(ConfigurationEvent evt) {
    //Non fare nulla
  }

  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("ValidatorManager[");
    buffer.append("\n\tCONFIGURATION_FILE = ").append(CONFIGURATION_FILE);
    buffer.append("\n\n\tsubSystemsValidatorsInstance = ").append(subSystemsValidatorsInstance);
    buffer.append("\n\n\tsubSystemsValidatorsLazyStartup = ").append(subSystemsValidatorsLazyStartup);
    buffer.append("]");

    return buffer.toString();
  }

  /**
   * Istanzia e memorizza un SubSystem.
   * @param idSubSystem idSubSystem
   * @param subSystemConf subSystemConf
   * @throws ValidatorException eccezione relativa al service
   */
  private void createAndStoreSubSystem(String idSubSystem, Configuration subSystemConf) 
      throws ValidatorException {
    this.subSystemsValidatorsInstance.put(idSubSystem, createSubSystem(subSystemConf));
  }

  /**
   * Crea un SubSystem.
   * @param subSystemConf configuration
   * @return SubSystem
   * @throws ValidatorException eccezione relativa al service
   */
  private SubSystemValidators createSubSystem(Configuration subSystemConf) 
      throws ValidatorException {
    return new SubSystemValidators(subSystemConf, this.validatorsConf);
  }

  /**
   * Restituisce un SubSystem, creandolo se configurato con policy lazy.
   * @param subSystem subSystem
   * @return subSystem, null se non configurato
   * @throws ValidatorException eccezione relativa al service
   */
  private synchronized SubSystemValidators getSubSystemValidators(String subSystem)
                                                     throws ValidatorException {
    SubSystemValidators subSystemValidators = null;
    Configuration config = null;

    // Checked before the cache so that a partly rebuilt map is never used.
    if (reloadError != null) {
      throw reloadError;
    }

    logger.debug("Search the SubSystems '" + subSystem + "' in the chache");
    subSystemValidators = 
      (SubSystemValidators) this.subSystemsValidatorsInstance.get(subSystem);
    if (subSystemValidators != null) {
      logger.debug("The SubSystems found in the chache. Return it.");
      return subSystemValidators;
    }

    logger.debug("Search the subSystemsValidatorsInstance in the chache"
        + " of the lazily creation policy");
    // If createSubSystem throws, the configuration stays in the lazy map and the next lookup tries
    // again; on success it is built once and moved into the instance map.
    if (this.subSystemsValidatorsLazyStartup.containsKey(subSystem)) {
      config = (Configuration) this.subSystemsValidatorsLazyStartup.get(subSystem);
      subSystemValidators = createSubSystem(config);

      this.subSystemsValidatorsInstance.put(subSystem, subSystemValidators);
      this.subSystemsValidatorsLazyStartup.remove(subSystem);
      logger.debug("The SubSystems found in the chache of the lazily creation policy."
          + " Return it.");
    }

    // null when the id is in neither map.
    return subSystemValidators;
  }

  /**
   * Elimina tutti gli oggetti.
   */
  private void releaseAllObject() {
    String key = "";

    // Removing through the iterator lets the map be emptied while it is traversed; each sub-system
    // is released before its entry goes.
    Iterator iterSubSystem = this.subSystemsValidatorsInstance.keySet().iterator();
    while (iterSubSystem.hasNext()) {
      key = (String) iterSubSystem.next();
      ((SubSystemValidators) this.subSystemsValidatorsInstance.get(key)).release();
      iterSubSystem.remove();
    }

    // Lazy entries hold only configuration and were never built, so they are dropped without
    // release.
    this.subSystemsValidatorsLazyStartup.clear();
  }
}
