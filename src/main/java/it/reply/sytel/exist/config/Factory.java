/*
 * Builds objects from configuration nodes: a class name read by XPath is loaded, instantiated with
 * its no-argument constructor and, if Configurable, initialized before being returned. Child
 * variants first select child nodes by XPath. ByType variants store the requested type as a
 * variable and select children whose type attribute equals it. Any failure while creating a single
 * object is logged, when a logger is present, and rethrown as CreationException.
 */
package it.reply.sytel.exist.config;

import java.lang.reflect.Array;

import org.apache.log4j.Logger;

public class Factory {
  /**
   * Referenced as $__type__ in the XPath built by the ByType methods.
   */
  public static final String TYPE_VARIABLE = "__type__";
  private Logger logger;
  private ClassLoader classLoader;

  public Factory(Logger logger) {
    this.logger = logger;
    // A null loader makes createObject use the single-argument Class.forName.
    this.classLoader = null;
  }

  public Factory(ClassLoader classLoader, Logger logger) {
    this.logger = logger;
    this.classLoader = classLoader;
  }

  public Object createObject(Configuration config, String classXPath)
      throws CreationException {
    try {
      // A ConfigurationException thrown here is caught below, so a missing class name also reaches
      // the caller as CreationException.
      String className = config.get(classXPath);
      if (className == null) {
        throw new ConfigurationException("Class name not found. XPath: "
            + classXPath);
      }
      Class cls = classLoader == null ? Class.forName(className) : Class.forName(
          className, true, classLoader);
      // Requires an accessible no-argument constructor; otherwise the catch below wraps the error.
      Object object = cls.newInstance();
      if (object instanceof Configurable) {
        Configurable configurable = (Configurable) object;
        configurable.init(config.getSubConfiguration());
      }
      return object;
    } catch (Exception exc) {
      if (logger != null) {
        logger.error("Error creating object (class XPath: " + classXPath
            + " - Error: " + exc, exc);
      }
      throw new CreationException("Error creating object (class XPath: "
          + classXPath + "):" + exc, exc);
    }
  }

  public Object createObject(Configuration configuration)
      throws CreationException {
    return createObject(configuration, "@class");
  }

  public Object createChildObject(Configuration configuration,
      String childXPath, String classXPath) throws ConfigurationException,
      CreationException {
    // A missing child yields null instead of an exception.
    Configuration childNode = configuration.getSubConfiguration(childXPath);
    if (childNode == null) {
      return null;
    } else {
      return createObject(childNode, classXPath);
    }
  }

  public Object createChildObject(Configuration configuration, String childXPath)
      throws ConfigurationException, CreationException {
    return createChildObject(configuration, childXPath, "@class");
  }

  public Object createChildObjectByType(Configuration configuration, String type)
      throws ConfigurationException, CreationException {
    // The variable goes on the configuration returned by getSubConfiguration, and the XPath below
    // reads it; with type "db", a child element whose type attribute is "db" is selected.
    configuration = configuration.getSubConfiguration();
    configuration.setVariable(null, TYPE_VARIABLE, type);
    return createChildObject(configuration, "*[@type=$" + TYPE_VARIABLE + "]",
        "@class");
  }

  public Object[] createChildObjects(Configuration configuration,
      Class childrenType, String childXPath, String classXPath)
      throws ConfigurationException, CreationException {
    Configuration[] childConfigs = configuration.getSubConfigurations(childXPath);
    int N = childConfigs.length;
    // The array's element type is childrenType, so an object not assignable to it raises
    // ArrayStoreException on the store below, outside createObject's wrapping; zero matches give
    // an empty array.
    Object[] children = (Object[]) Array.newInstance(childrenType, N);
    for (int i = 0; i < N; i++) {
      Configuration childNode = childConfigs[i];
      children[i] = createObject(childNode, classXPath);
    }
    return children;
  }

  public Object[] createChildObjects(Configuration configuration,
      Class childrenType, String childXPath) throws ConfigurationException,
      CreationException {
    return createChildObjects(configuration, childrenType, childXPath, "@class");
  }

  public Object[] createChildObjectsByType(Configuration configuration,
      Class childrenType, String type) throws ConfigurationException,
      CreationException {
    configuration = configuration.getSubConfiguration();
    configuration.setVariable(null, TYPE_VARIABLE, type);
    return createChildObjects(configuration, childrenType,
        "*[@type=$" + TYPE_VARIABLE + "]", "@class");
  }
}
