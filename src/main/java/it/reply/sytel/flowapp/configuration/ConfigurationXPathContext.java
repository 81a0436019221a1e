/*
 * Resolves XPath functions, variables and namespace prefixes for Jaxen through a chain of
 * contexts, each holding its own optional maps and a parent link. Every lookup tries the local map
 * first and then the parent. Only the end of the chain differs by kind: functions fall back to a
 * shared Jaxen XPathFunctionContext with an added current() function, variables raise
 * UnresolvableException, and prefixes get a synthetic URN. A child can thus shadow its parent's
 * entries without changing them, and each map is created only when something is first added to it.
 */
package it.reply.sytel.flowapp.configuration;

import it.reply.sytel.exist.config.CurrentFunction;

import java.util.HashMap;
import java.util.Map;

import org.jaxen.Function;
import org.jaxen.FunctionContext;
import org.jaxen.NamespaceContext;
import org.jaxen.SimpleFunctionContext;
import org.jaxen.UnresolvableException;
import org.jaxen.VariableContext;
import org.jaxen.XPathFunctionContext;

class ConfigurationXPathContext implements FunctionContext, NamespaceContext, VariableContext {

    /**
     * A null parent makes this context the end of the chain.
     */
    ConfigurationXPathContext(ConfigurationXPathContext parent) {
        this.parent = parent;
    }
    
    /**
     * Changes the fallback for every later lookup that misses locally.
     */
    public void setParent(ConfigurationXPathContext parent) {
        this.parent = parent;
    }
    
    /**
     * Null, empty and xml prefixes are rejected because translateNamespacePrefixToUri answers them
     * before reaching the map, so such entries could never be read. A repeated prefix replaces the
     * earlier URI.
     */
    public void addNamespace(String prefix, String namespace)
    {
        if(prefix == null)
            throw new IllegalArgumentException("Invalid prefix: null");
        if("".equals(prefix))
            throw new IllegalArgumentException("Invalid prefix: <empty>");
        if("xml".equals(prefix))
            throw new IllegalArgumentException("Invalid prefix: xml");
        if(namespaces == null)
            namespaces = new HashMap<String,String>();
        namespaces.put(prefix, namespace);
    }

    /**
     * Variables are keyed first by namespace URI and then by local name. HashMap accepts a null
     * namespace key, which is how names without a namespace are stored.
     */
    public void setVariable(String namespace, String name, Object value) {
        if(variables == null)
            variables = new HashMap<String, Map<String, Object>>();
        Map<String, Object> localVariables = variables.get(namespace);
        if(localVariables == null) {
            localVariables = new HashMap<String, Object>();
            variables.put(namespace, localVariables);
        }
        localVariables.put(name, value);
    }    
    
    /**
     * The function is wrapped in a ConfigurationFunctionAdapter so Jaxen can call it as a
     * Function. A second add with the same namespace and name replaces the first.
     */
    public void addFunction(String namespace, String name, ConfigurationFunction function) {
        if(functions == null)
            functions = new HashMap<String, Map<String, Function>>();
        Map<String, Function> localFunctions = functions.get(namespace);
        if(localFunctions == null) {
            localFunctions = new HashMap<String, Function>();
            functions.put(namespace, localFunctions);
        }
        localFunctions.put(name, new ConfigurationFunctionAdapter(function));
    }

    /**
     * Local lookup uses only the namespace URI and the name; the prefix is passed unchanged to the
     * parent and to the root Jaxen context.
     */
    public Function getFunction(String namespace, String prefix, String functionName)
        throws UnresolvableException
    {
        if(functions != null) {
            Map<String, Function> localFunctions = functions.get(namespace);
            if(localFunctions != null) {           
                Function function = localFunctions.get(functionName);
                if(function != null)
                    return function;
            }
        }
        if(parent != null)
            return parent.getFunction(namespace, prefix, functionName);
        else
        return ROOT_XPATH_FUNCTION_CONTEXT.getFunction(namespace, prefix, functionName);
    }

    /**
     * For example, prefix xml gives the fixed XML namespace URI without consulting any map, while
     * the empty prefix gives null, meaning no namespace.
     */
    public String translateNamespacePrefixToUri(String prefix)
    {
        if(prefix == null)
            return null;
        if("".equals(prefix))
            return null;
        if("xml".equals(prefix))
            return "http://www.w3.org/XML/1998/namespace";
        return translateNamespacePrefixToUriPriv(prefix);
    }    
    
    public Object getVariableValue(String namespace, String prefix, String localName)
        throws UnresolvableException
    {
        if(variables != null) {
            Map<String, Object> localVariables = variables.get(namespace);
            if(localVariables != null) {
                Object value = localVariables.get(localName);
                // A variable explicitly set to null counts as absent here, so the lookup moves on
                // to the parent and, at the end of the chain, fails.
                if(value != null)
                    return value;
            }
        }
        if(parent != null) {
            return parent.getVariableValue(namespace, prefix, localName);
        } else {
            throw new UnresolvableException("Variable not found: " + prefix + ":" + localName);
        }
    } 
    
    // Private implementation

    private static SimpleFunctionContext ROOT_XPATH_FUNCTION_CONTEXT = new XPathFunctionContext();
    static {
        // Static and shared by all contexts, so current() with no namespace is available in every
        // chain that does not override it locally.
        ROOT_XPATH_FUNCTION_CONTEXT.registerFunction(null, "current", new CurrentFunction());
    }
    
    private ConfigurationXPathContext parent;

    private Map<String, Map<String, Function>> functions = null;
    private Map<String, Map<String, Object>> variables = null;
    private Map<String, String> namespaces = null;
    
    
    private String translateNamespacePrefixToUriPriv(String prefix)
    {
        if(namespaces != null) {
            String uri = namespaces.get(prefix);
            if(uri != null)
                return uri;
        }
        // For example, an undeclared prefix abc at the end of the chain resolves to
        // urn:flowapp.unknown.namespace.abc rather than null.
        if(parent != null)
            return parent.translateNamespacePrefixToUriPriv(prefix);
        else
        return "urn:flowapp.unknown.namespace." + prefix;
    }    
    
    
    
}
