/*
 * Resolves functions, namespace prefixes and variables for Jaxen XPath evaluation through a chain
 * of contexts linked by parent. Each instance keeps its own lazily created maps, and every lookup
 * checks them first and then delegates upward. Function lookup falls back at the end of the chain
 * to one static root function context shared by all instances. Unknown variables raise
 * UnresolvableException, while unknown prefixes still get a generated URI.
 */
package it.reply.sytel.exist.config;

import java.util.HashMap;
import java.util.Map;

import org.jaxen.Function;
import org.jaxen.FunctionContext;
import org.jaxen.NamespaceContext;
import org.jaxen.SimpleFunctionContext;
import org.jaxen.UnresolvableException;
import org.jaxen.VariableContext;
import org.jaxen.XPathFunctionContext;

/**
 * Private class used for XPath resolution
 */
class ConfigurationXPathContext
    implements FunctionContext, NamespaceContext, VariableContext {
  /**
   * Static, so it is shared by every instance; registering "current" at class load puts it beside
   * the standard XPath functions for any chain that finds no local match.
   */
  private static SimpleFunctionContext ROOT_XPATH_FUNCTION_CONTEXT =
      new XPathFunctionContext();
  static {
    // We register here specific functions for configuration node access
    ROOT_XPATH_FUNCTION_CONTEXT.registerFunction(null, "current",
        new CurrentFunction());
  }

  /**
   * Null marks the root of the chain; lookups recurse upward until they reach it, so the chain
   * must end in a null parent.
   */
  private ConfigurationXPathContext parent;
  /**
   * Maps are created on first add, so null means nothing is registered here; functions and
   * variables map a namespace URI to an inner map keyed by name, and namespaces maps a prefix to a
   * URI.
   */
  private Map functions = null;
  private Map variables = null;
  private Map namespaces = null;

  ConfigurationXPathContext(ConfigurationXPathContext parent) {
    this.parent = parent;
  }

  public void setParent(ConfigurationXPathContext parent) {
    this.parent = parent;
  }

  /**
   * Null, empty and "xml" are rejected because translateNamespacePrefixToUri answers those
   * prefixes before consulting the map, so such entries would never take effect.
   */
  public void addNamespace(String prefix, String namespace) {
    if (prefix == null) {
      throw new IllegalArgumentException("Invalid prefix: null");
    }
    if ("".equals(prefix)) {
      throw new IllegalArgumentException("Invalid prefix: <empty>");
    }
    if ("xml".equals(prefix)) {
      throw new IllegalArgumentException("Invalid prefix: xml");
    }
    if (namespaces == null) {
      namespaces = new HashMap();
    }
    namespaces.put(prefix, namespace);
  }

  /**
   * A null namespace is a valid key for HashMap and is what Factory uses; setting the same name
   * again overwrites the earlier value.
   */
  public void setVariable(String namespace, String name, Object value) {
    if (variables == null) {
      variables = new HashMap();
    }
    Map localVariables = (Map) variables.get(namespace);
    if (localVariables == null) {
      localVariables = new HashMap();
      variables.put(namespace, localVariables);
    }
    localVariables.put(name, value);
  }

  /**
   * Stored wrapped in an adapter because getFunction casts map values to Jaxen Function.
   */
  public void addFunction(String namespace, String name,
      ConfigurationFunction function) {
    if (functions == null) {
      functions = new HashMap();
    }
    Map localFunctions = (Map) functions.get(namespace);
    if (localFunctions == null) {
      localFunctions = new HashMap();
      functions.put(namespace, localFunctions);
    }
    localFunctions.put(name, new ConfigurationFunctionAdapter(function));
  }

  /**
   * Local definitions shadow those with the same namespace and name further up the chain.
   */
  public Function getFunction(String namespace, String prefix,
      String functionName) throws UnresolvableException {
    // Try local functions
    if (functions != null) {
      Map localFunctions = (Map) functions.get(namespace);
      if (localFunctions != null) {
        Function function = (Function) localFunctions.get(functionName);
        if (function != null) {
          return function;
        }
      }
    }

    // Check parent context
    if (parent != null) {
      return parent.getFunction(namespace, prefix, functionName);
    }

    // Return default root functions
    return ROOT_XPATH_FUNCTION_CONTEXT.getFunction(namespace, prefix,
        functionName);
  }

  /**
   * Both null and empty yield null, so unprefixed names are not bound to any default namespace;
   * "xml" is fixed by the XML Namespaces standard.
   */
  public String translateNamespacePrefixToUri(String prefix) {
    if (prefix == null) {
      return null;
    }

    if ("".equals(prefix)) {
      // return default namespace
      return null;
    }

    if ("xml".equals(prefix)) {
      return "http://www.w3.org/XML/1998/namespace";
    }

    return translateNamespacePrefixToUriPriv(prefix);
  }

  /**
   * A stored null counts as absent: if a child sets x to null and its parent has x = "a", the
   * result is "a".
   */
  public Object getVariableValue(String namespace, String prefix,
      String localName) throws UnresolvableException {
    // Try local variables
    if (variables != null) {
      Map localVariables = (Map) variables.get(namespace);
      if (localVariables != null) {
        Object value = localVariables.get(localName);
        if (value != null) {
          return value;
        }
      }
    }

    // Try parent configuration
    if (parent != null) {
      return parent.getVariableValue(namespace, prefix, localName);
    }

    // Variable not found
    throw new UnresolvableException("Variable not found: " + prefix + ":"
        + localName);
  }

  /**
   * Never fails: with no mapping anywhere in the chain, prefix "p" becomes the fallback URN ending
   * in ".p".
   */
  private String translateNamespacePrefixToUriPriv(String prefix) {
    if (namespaces != null) {
      String uri = (String) namespaces.get(prefix);
      if (uri != null) {
        return uri;
      }
    }

    if (parent != null) {
      return parent.translateNamespacePrefixToUriPriv(prefix);
    }

    return "urn:max.unknown.namespace." + prefix;
  }
}
