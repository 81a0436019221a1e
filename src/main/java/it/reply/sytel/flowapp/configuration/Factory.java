package it.reply.sytel.flowapp.configuration;

import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.config.CreationException;

import java.lang.reflect.Array;

import org.apache.log4j.Logger;

/**
 * Utility class to instantiate and initialize Configurable objects.
 */
public class Factory {
    
  public static final String TYPE_VARIABLE = "__type__";  
    
  /**
   * Creates a new factory without class loader.
   * The factory will use the caller's ClassLoader to load object classes.
   *
   * @param logger Logger
   */
  public Factory(Logger logger) {
    this.logger = logger;
    // With no loader, Class.forName(String) resolves through the loader that defined Factory.
    this.classLoader = null;
  }

  /**
   * Creates a new factory with a specified class loader.
   *
   * @param classLoader User class loader
   * @param logger Logger
   */
  public Factory(final ClassLoader classLoader, Logger logger) {
    this.logger = logger;
    this.classLoader = classLoader;
  }

  /**
   * Creates an object using the specified node as its configuration.
   * Object class name is taken from the classXPath expression, evaluated on the current node.
   *
   * @param config Configuration node
   * @param classXPath XPath of the object class name
   * @return Instantiated object
   * @exception CreationException Thrown in case of errors
   */
  public Object createObject(Configuration config, String classXPath) throws CreationException {
    // Every failure, including a missing class name, is logged when a logger is set and rethrown
    // as CreationException. Callers only ever see that type.
    try {
      String className = config.get(classXPath);
      if (className == null) {
          throw new ConfigurationException(
              "Class name not found. XPath: " + classXPath);
      }
      Class<?> cls = (classLoader==null) ?
                     Class.forName(className) :
                     Class.forName(className, true, classLoader);
      // The class needs an accessible no-argument constructor.
      Object object = cls.newInstance();
      // Only Configurable objects are initialised. Other classes are returned just as constructed.
      if (object instanceof Configurable) {
        Configurable configurable = (Configurable)object;
        configurable.init(config.getSubConfiguration());
      }
      return object;
    } catch (Exception exc) {
      if (logger!=null) {
          logger.error("Error creating object (class XPath: " + classXPath +
                        " - Error: " + exc, exc);
      }
      throw new CreationException(
          "Error creating object (class XPath: " + classXPath + "):" + exc, exc);
    }
  }

  /**
   * Creates an object using the specified node as its configuration.
   * Object class name is taken from the "class" attribute of current node.
   *
   * @param configuration Configuration node
   * @return Instantiated object
   * @exception CreationException Thrown in case of errors
   */
  public Object createObject(
          Configuration configuration) throws CreationException {

    return createObject(configuration, "@class");
  }

  /**
   * Creates a child object using the specified child node as its configuration.
   * Object class name is taken from the classXPath expression, evaluated on the child node.
   * Note: it is assumed that the child node is uniquely identified by the XPath expression.
   *
   * @param configuration Configuration to be used to create the children, provided as input.
   * @param childXPath the child node XPath (from the node specified in the "configuration" parameter).
   * @param classXPath the child node XPath for the object class name (from the child node).
   * @return Instantiated object, or null if the child node is not found
   * @exception ConfigurationException Thrown in case of configuration errors
   * @exception CreationException Thrown in case of object creation errors
   */
  public Object createChildObject(
          Configuration configuration, String childXPath, String classXPath) 
            throws ConfigurationException, CreationException {

    // A missing child node yields null rather than an exception.
    Configuration childNode = configuration.getSubConfiguration(childXPath);
    if (childNode == null) {
        return null;
    }
    return createObject(childNode, classXPath);
  }

  /**
   * Creates a child object using the specified child node as its configuration.
   * Object class name is taken from the "class" attribute of the child node.
   * Note: it is assumed that the child node is uniquely identified by the XPath expression.
   *
   * @param configuration Configuration to be used to create the children, provided as input.
   * @param childXPath the child node XPath (from the node specified in the "configuration" parameter).
   * @return Instantiated object
   * @exception ConfigurationException Thrown in case of configuration errors
   * @exception CreationException Thrown in case of creation errors
   */
  public Object createChildObject(
      Configuration configuration, String childXPath) throws ConfigurationException, CreationException {

    return createChildObject(configuration, childXPath, "@class");
  }

  /**
   * Creates a child object using the specified child node (type attribute) as its configuration.
   * Object class name is taken from the "class" attribute of the child node.
   * Note: child nodes are searched by using the XPath expression: *[@type=$__type__] .
   *
   * @param configuration Configuration to be used to create the children, provided as input.
   * @param type the type to be searched as attribute in the children nodes.
   * @return Instantiated object
   * @exception ConfigurationException Thrown in case of configuration errors
   * @exception CreationException Thrown in case of creation errors
   */
  public Object createChildObjectByType(
          Configuration configuration, String type) throws ConfigurationException, CreationException {

    // The type variable is set on the result of getSubConfiguration(), not on the configuration
    // the caller passed in. For example, type "queue" selects the child elements whose type
    // attribute is "queue".
    configuration = configuration.getSubConfiguration(); // Clone for change
    configuration.setVariable(null, TYPE_VARIABLE, type);
    return createChildObject(configuration, "*[@type=$" + TYPE_VARIABLE + "]", "@class");
  }

  /**
   * Creates children objects using the specified parent node and XPath expression.
   * Object class name is taken from the classXPath expression, evaluated on each child node.
   *
   * @param configuration Configuration to be used to create the children, provided as input.
   * @param childrenType the common class for the created children.
   * @param childXPath the children nodes XPath (from the node specified in the "configuration" parameter).
   * @param classXPath the children node XPath for the object class name (from the children nodes).
   * @return Instantiated objects, as an array of childrenType.
   * @exception ConfigurationException Thrown in case of configuration errors
   * @exception CreationException Thrown in case of object creation errors
   */
  public Object[] createChildObjects(
          Configuration configuration, Class<?> childrenType, String childXPath, String classXPath) 
            throws ConfigurationException, CreationException {

    Configuration[] childConfigs = configuration.getSubConfigurations(childXPath);
    final int N = childConfigs.length;
    // The array's runtime type is childrenType, so callers can cast the result to that array type.
    // Storing an object that is not assignable to it throws an unwrapped ArrayStoreException. No
    // matches give an empty array.
    Object[] children = (Object[])Array.newInstance(childrenType, N);
    for (int i = 0; i < N; ++i) {
        Configuration childNode = childConfigs[i];
        // The first failure aborts the whole call, and objects already created are discarded.
        children[i] = createObject(childNode, classXPath);
    }
    return children;
  }

  /**
   * Creates children objects using the specified parent node and XPath expression.
   * Object class name is taken from the "class" attribute of the child node.
   *
   * @param configuration Configuration to be used to create the children, provided as input.
   * @param childrenType the common class for the created children.
   * @param childXPath the children nodes XPath (from the node specified in the "configuration" parameter).
   * @return Instantiated objects, as an array of childrenType.
   * @exception ConfigurationException Thrown in case of configuration errors
   * @exception CreationException Thrown in case of creation errors
   */
  public Object[] createChildObjects(
      Configuration configuration, Class<?> childrenType, String childXPath) 
        throws ConfigurationException, CreationException {

    return createChildObjects(configuration, childrenType, childXPath, "@class");
  }
  
  /**
   * Creates children objects using the specified child nodes (type attribute) as their configuration.
   * Object class name is taken from the "class" attribute of the child node.
   * Note: child nodes are searched by using the XPath expression: *[@type=$__type__] .
   *
   * @param configuration Configuration to be used to create the children, provided as input.
   * @param childrenType the common class for the created children.
   * @param type the type to be searched as attribute in the children nodes.
   * @return Instantiated objects, as an array of childrenType.
   * @exception ConfigurationException Thrown in case of configuration errors
   * @exception CreationException Thrown in case of creation errors
   */
  public Object[] createChildObjectsByType(
          Configuration configuration, Class<?> childrenType, String type) throws ConfigurationException, CreationException {

    configuration = configuration.getSubConfiguration(); // Clone for change
    configuration.setVariable(null, TYPE_VARIABLE, type);
    return createChildObjects(configuration, childrenType, "*[@type=$" + TYPE_VARIABLE + "]", "@class");
  }
  
  private Logger logger;
  private ClassLoader classLoader;
}
