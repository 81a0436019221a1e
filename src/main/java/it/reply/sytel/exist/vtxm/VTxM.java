/*
 * Lazily created singleton that reads transactionManager.xml, builds the configured
 * TransactionManager through a Factory and forwards each call to it. It listens for configuration
 * loads, but a load only sets a volatile flag. The next operation rebuilds the delegate and the
 * resource patterns through checkConfiguration on the calling thread. Resource calls pass through
 * toEnlist, which matches the resource's class name against configured regexes and caches the
 * verdict per class. Enlist, delist and getXid quietly skip when no transaction is active, while
 * registerSynchronization and setTransactionTimeout throw.
 */
package it.reply.sytel.exist.vtxm;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationEvent;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.config.ConfigurationListener;
import it.reply.sytel.exist.config.CreationException;
import it.reply.sytel.exist.config.Factory;
import it.reply.sytel.exist.log.EAILogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.transaction.Synchronization;
import javax.transaction.xa.XAResource;

import org.apache.log4j.Logger;

public class VTxM implements ConfigurationListener {
  public static final String CONFIGURATION = "transactionManager.xml";

  private static Logger logger = EAILogger.getLogger(VTxM.class);

  /**
   * Created under the class lock by instance(); if construction throws, it stays null and the next
   * call tries again.
   */
  private static VTxM _instance = null;

  /**
   * The underlying transaction manager dispatcher.
   */
  private TransactionManager transactionManager;

  /**
   * The flag indicating that the configuration has been just reloaded.
   */
  private volatile boolean configurationReloaded = false;

  /**
   * A map (resource java type -> X) indicating what types of resources we shoud/not enlisting. TRUE => to enlist,
   * FALSE=> not to enlist
   */
  private Map toEnlistResourceTypes;

  /**
   * A list of patterns used for evaluating what resource can be enlisted.
   */
  private List toEnlistResourcePatterns;

  /**
   * A private constructor avoiding explicit instantiation of objects of this class.
   *
   * @throws TransactionManagerException
   */
  private VTxM() throws TransactionManagerException {
    try {
      Configuration configuration = getConfiguration();
      initTransactionManager(configuration);
      configurationReloaded = false;
      // The listener is added only after the delegate and patterns exist, so a reload flag can
      // never precede the first successful build.
      configuration.addWeakConfigurationListener(this);
    } catch (Exception exc) {
      throw new TransactionManagerException(exc);
    }
  }

  /**
   * Provides access to the singleton of the dispatcher.
   *
   * @return the singleton instance
   * @throws TransactionManagerException
   */
  public synchronized static VTxM instance() throws TransactionManagerException {
    // Lazy creation runs inside the synchronized method, so concurrent first callers share one
    // instance.
    if (_instance == null) {
      _instance = new VTxM();
    }
    return _instance;
  }

  /**
   * A discarded configuration leaves the current delegate and patterns in use.
   */
  public void configurationDiscarded(ConfigurationEvent evt) {
    // nothing to do
  }

  public void configurationLoaded(ConfigurationEvent evt) {
    // No rebuild happens here; each public operation calls checkConfiguration first and performs
    // the reload then.
    configurationReloaded = true;
  }

  public void begin() throws TransactionManagerException {
    logger.debug("begin()");
    checkConfiguration();
    transactionManager.begin();
  }

  public void commit() throws TransactionManagerException {
    logger.debug("commit()");
    checkConfiguration();

    transactionManager.commit();
  }

  public void rollback() throws TransactionManagerException {
    logger.debug("rollback()");
    checkConfiguration();
    transactionManager.rollback();
  }

  public void enlist(XAResource resource) throws TransactionManagerException {
    checkConfiguration();
    // Filtering comes before the activity check, so a null resource throws even outside a
    // transaction.
    if (!toEnlist(resource))
      return;
    // Outside a transaction, enlisting is silently skipped rather than reported.
    if (!isTransactionActive())
      return;
    if (logger.isDebugEnabled()) {
      logger.debug("Enlisting resource of type " + resource.getClass().getName());
    }
    transactionManager.enlist(resource);

  }

  public void initializeResource(XAResource resource) throws TransactionManagerException {
    checkConfiguration();
    // Unlike enlist and delist, initialization and finalization do not depend on an active
    // transaction.
    if (!toEnlist(resource))
      return;
    if (logger.isDebugEnabled()) {
      logger.debug("Initializing resource of type " + resource.getClass().getName());
    }
    transactionManager.initializeResource(resource);

  }

  public void finalizeResource(XAResource resource) throws TransactionManagerException {
    checkConfiguration();
    if (!toEnlist(resource))
      return;
    if (logger.isDebugEnabled()) {
      logger.debug("Finalizing resource of type " + resource.getClass().getName());
    }
    transactionManager.finalizeResource(resource);

  }

  public void delist(XAResource resource, boolean successFlag) throws TransactionManagerException {
    checkConfiguration();
    // Delist applies the same filter and activity check as enlist, so a resource enlisted earlier
    // is delisted under the same rules.
    if (!toEnlist(resource))
      return;
    if (!isTransactionActive())
      return;
    if (logger.isDebugEnabled()) {
      logger.debug("Delisting resource of type " + resource.getClass().getName());
    }
    transactionManager.delist(resource, successFlag);

  }

  public boolean isTransactionActive() throws TransactionManagerException {
    checkConfiguration();
    return transactionManager.isTransactionActive();
  }

  public boolean isTransactionRolledBack() throws TransactionManagerException {
    checkConfiguration();
    return transactionManager.isTransactionRolledBack();
  }

  public void setRollbackOnly() throws TransactionManagerException {
    logger.debug("setRollbackOnly()");
    checkConfiguration();
    transactionManager.setRollbackOnly();
  }

  public String getTransactionStatus() throws TransactionManagerException {
    checkConfiguration();
    return transactionManager.getTransactionStatus();
  }

  public void registerSynchronization(Synchronization synchronization) throws TransactionManagerException {
    if (logger.isDebugEnabled()) {
      logger.debug("Registering synchronization " + synchronization);
    }
    checkConfiguration();
    // isTransactionActive calls checkConfiguration again, but the flag is already cleared, so the
    // second call returns at once.
    if (!isTransactionActive()) {
      throw new TransactionManagerException("Transaction not active: cannot register a Synchronization object");
    }
    transactionManager.registerSynchronization(synchronization);
  }

  public String getXid() throws TransactionManagerException {
    checkConfiguration();
    // Returning null is the signal that no transaction is active; TransactionStatusLog stores it
    // as its xid.
    if (!isTransactionActive())
      return null;
    return transactionManager.getXid();
  }

  public void setTransactionTimeout(int timeoutSeconds) throws TransactionManagerException {
    checkConfiguration();
    if (!isTransactionActive()) {
      throw new TransactionManagerException("Cannot set transaction timeout: transaction not active");
    }
    transactionManager.setTransactionTimeout(timeoutSeconds);
  }

  private Configuration getConfiguration() throws ConfigurationException {
    // A new Configuration is made on each call, so every reload reads the file again under the
    // "/transaction-manager" path.
    return new Configuration(CONFIGURATION, "/transaction-manager");
  }

  private void initTransactionManager(Configuration configuration) throws ConfigurationException, CreationException {
    logger.info("Initializing VTxM");
    Factory factory = new Factory(VTxM.class.getClassLoader(), logger);
    // A configured class that is not a TransactionManager fails this cast with a
    // ClassCastException, which both callers wrap in a TransactionManagerException.
    transactionManager = (TransactionManager) factory.createChildObjectByType(configuration, "transaction-manager");
    logger.info("Using implementation " + transactionManager.getClass().getName());
    // build the to-enlist resource java types based on java type REs
    toEnlistResourceTypes = new HashMap();
    toEnlistResourcePatterns = new LinkedList();
    // Each to-enlist element supplies one regex in its java-type-re attribute. With no elements,
    // the list is empty and every resource is treated as not to enlist.
    Configuration[] toEnlistResources = configuration.getSubConfigurations("to-enlist");
    String toEnlistRE;
    for (int i = 0; i < toEnlistResources.length; i++) {
      toEnlistRE = toEnlistResources[i].get("@java-type-re");
      toEnlistResourcePatterns.add(Pattern.compile(toEnlistRE));
    }

  }

  /**
   * Synchronized with toEnlist on the instance, so a rebuild never replaces the cache or pattern
   * list while a lookup is using them.
   */
  synchronized private void checkConfiguration() throws TransactionManagerException {
    if (!configurationReloaded)
      return;
    try {
      // The flag is cleared before reading, and set again on failure, so a failed reload is tried
      // again on the next call.
      configurationReloaded = false;
      initTransactionManager(getConfiguration());
    } catch (Exception exc) {
      configurationReloaded = true;
      throw new TransactionManagerException(exc);
    }
  }

  /**
   * The result comes from the per-class cache if present. Otherwise the patterns are tried in
   * order and the first full match wins. For example, with the pattern ".*XAResource", the class
   * a.b.MyXAResource is cached as TRUE, while a.b.XAResourceImpl fails because matches() needs the
   * whole name and is cached as FALSE.
   */
  synchronized private boolean toEnlist(XAResource resource) throws TransactionManagerException {
    if (resource == null)
      throw new TransactionManagerException("Invalid XAResource: null");
    String resourceType = resource.getClass().getName();

    // Caching by class name means each resource class is matched against the regexes only once per
    // configuration.
    Boolean result = (Boolean) toEnlistResourceTypes.get(resourceType);
    if (result != null)
      return result.booleanValue();
    Iterator it = toEnlistResourcePatterns.iterator();
    Pattern pattern;
    Matcher matcher;
    while (it.hasNext()) {
      pattern = (Pattern) it.next();
      matcher = pattern.matcher(resourceType);
      if (matcher.matches()) {
        toEnlistResourceTypes.put(resourceType, Boolean.TRUE);
        logger.info("XAResource " + resourceType
            + " requires explicit resource initializzation/finalization and enlist/delist operations");
        return true;
      }
    }
    // store information about non-enlisted types for optimizing further invocations
    toEnlistResourceTypes.put(resourceType, Boolean.FALSE);
    logger.info("XAResource " + resourceType
        + " does not require explicit resource initializzation/finalization and enlist/delist operations");
    return false;
  }

}
