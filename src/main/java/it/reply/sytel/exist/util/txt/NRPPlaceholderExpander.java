/*
 * Resolves placeholders of the form nrp:NAME from per-node property tables and passes every other
 * name, or an unresolved one, to the inherited lookup. One of the init methods must run first: it
 * fills nrProps from ActiveNode entries and records which system property holds the current node's
 * name. The lookup then reads that system property on each call, so the node chosen can change at
 * runtime.
 */
package it.reply.sytel.exist.util.txt;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.configuration.XMLConfig;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Node-related-property placeholder expander.
 */
public class NRPPlaceholderExpander extends StringPlaceholderExpander {

    protected static final String NRP_VARNAME_PREFIX = "nrp:";

    /**
     * Builds nrProps as node name mapped to a map of property name to value, e.g. an ActiveNode
     * named node1 with a NodeProperty dbUrl gives node1 mapped to a map holding dbUrl and its
     * value; a repeated node name replaces the earlier entry.
     */
    public void init(Node node) throws Exception {
        nrProps = new HashMap();
        serverNamePropname = XMLConfig.get(node, "@server-property-name");
        NodeList nl = XMLConfig.getNodeList(node, "ActiveNode");
        for (int i = 0; i < nl.getLength(); i++) {
            Node currnode = nl.item(i);
            String currnodename = XMLConfig.get(currnode, "@name");
            Map currnodemap = new HashMap();
            NodeList nl2 = XMLConfig.getNodeList(currnode, "NodeProperty");
            for (int j = 0; j < nl2.getLength(); j++) {
                Node currpropnode = nl2.item(j);
                String currpropname = XMLConfig.get(currpropnode, "@name");
                String currpropvalue = XMLConfig.get(currpropnode, "@value");
                currnodemap.put(currpropname, currpropvalue);
            }
            // Encrypted properties are read after the plain ones, so when both use the same name
            // the decrypted value wins.
            nl2 = XMLConfig.getNodeList(currnode, "EncryptedNodeProperty");
            for (int j = 0; j < nl2.getLength(); j++) {
                Node currpropnode = nl2.item(j);
                String currpropname = XMLConfig.get(currpropnode, "@name");
                String currpropvalue = XMLConfig.getDecrypted(currpropnode, "@value");
                currnodemap.put(currpropname, currpropvalue);
            }
            nrProps.put(currnodename, currnodemap);
        }
    }

    /**
     * Builds the same table as the DOM variant, read through Configuration sub-entries instead of
     * XML nodes.
     */
    public void init(Configuration configuration) throws Exception {
        nrProps = new HashMap();
        serverNamePropname = configuration.get("@server-property-name");
        Configuration[] nl = configuration.getSubConfigurations("ActiveNode");
        for (int i = 0; i < nl.length; i++) {
            Configuration currnode = nl[i];
            String currnodename = currnode.get("@name");
            Map currnodemap = new HashMap();
            Configuration[] nl2 = currnode.getSubConfigurations("NodeProperty");
            for (int j = 0; j < nl2.length; j++) {
                Configuration currpropnode = nl2[j];
                String currpropname = currpropnode.get("@name");
                String currpropvalue = currpropnode.get("@value");
                currnodemap.put(currpropname, currpropvalue);
            }
            nl2 = currnode.getSubConfigurations("EncryptedNodeProperty");
            for (int j = 0; j < nl2.length; j++) {
                Configuration currpropnode = nl2[j];
                String currpropname = currpropnode.get("@name");
                String currpropvalue = currpropnode.getDecrypted("@value");
                currnodemap.put(currpropname, currpropvalue);
            }
            nrProps.put(currnodename, currnodemap);
        }
    }

    /**
     * Node name to property map; it stays null until an init method runs, and an nrp: lookup
     * before that fails on this field.
     */
    protected Map nrProps = null;

    protected String serverNamePropname = null;

    protected static boolean isNodeRelatedProperty(String phName) {
        return phName.startsWith(NRP_VARNAME_PREFIX);
    }

    /**
     * Strips the four-character prefix, e.g. nrp:dbUrl gives dbUrl.
     */
    protected static String getNodeRelatedPropertyName(String phName) {
        return phName.substring(NRP_VARNAME_PREFIX.length());
    }

    @Override
    protected synchronized String getPlaceholderValue(String phName) throws Exception {
        // The node-related lookup is tried first; a null there, including for names without the
        // prefix, falls back to the superclass.
        String result = specificGetPlaceholderValue(phName);
        if (result == null) {
            result = super.getPlaceholderValue(phName);
        }
        return result;
    }

    protected String specificGetPlaceholderValue(String phName) throws Exception {
        String result = null;
        if (isNodeRelatedProperty(phName)) {
            String varName = getNodeRelatedPropertyName(phName);
            String value = null;
            // The current node is whatever the named system property holds right now; if it is
            // unset or names no configured node, the result stays null.
            String nodename = System.getProperty(this.serverNamePropname);
            Map nodeprops = (Map) this.nrProps.get(nodename);
            if (nodeprops != null) {
                value = (String) nodeprops.get(varName);
                if (value != null)
                    result = value;
            }
        }
        return result;
    }
}
