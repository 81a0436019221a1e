package it.reply.sytel.exist.config;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * WARNING: Please avoid to directly use this utility class. It is intended only
 * for "advanced" scenario (XML validation, etc). Avoid depending on XML configuration
 * as much as possible.<br/>
 * The purpose of this class is not simplify XML configuration usage, but to avoid direct
 * usage of XML configuration in almost all of the application code.
 */
public class PrivilegedConfigurationAccess {
  /**
   * File name used when a configuration is built from a node without a file.
   */
  public static final String DUMMY_FILE = "-";

  private Configuration configuration;

  public PrivilegedConfigurationAccess(Configuration configuration) {
    this.configuration = configuration;
  }

  public Document getDocument() throws ConfigurationException {
    Node node = configuration.getContextNode();
    Document document;
    // A Document's getOwnerDocument is null in DOM, so a Document context node is returned itself.
    if (node instanceof Document) {
      document = (Document) node;
    } else {
      document = node.getOwnerDocument();
    }
    return document;
  }

  public Node getContextNode() throws ConfigurationException {
    return configuration.getContextNode();
  }

  public Object getObject(String xpath) throws ConfigurationException {
    return configuration.getObject(xpath);
  }

  public Node getNode(String xpath) throws ConfigurationException {
    return configuration.getNode(xpath);
  }

  public List getObjectList(String xpath) throws ConfigurationException {
    return configuration.getObjectList(xpath);
  }

  /**
   * XPath results that are not nodes (strings, numbers, booleans) are dropped. The nodes keep
   * their order.
   */
  public List getNodeList(String xpath) throws ConfigurationException {
    List list = getObjectList(xpath);
    List nodeList = new ArrayList();
    Iterator iterator = list.iterator();
    while (iterator.hasNext()) {
      Object obj = iterator.next();
      if (obj instanceof Node) {
        nodeList.add(obj);
      }
    }
    return nodeList;
  }

  public static Configuration createConfiguration(String file, Node node)
      throws ConfigurationException {
    return new Configuration(file == null ? DUMMY_FILE : file, node);
  }

  public static Configuration createConfiguration(Node node)
      throws ConfigurationException {
    return createConfiguration(null, node);
  }

  public static String getNodeValue(Object node) {
    return Configuration.getObjectValue(node);
  }

  public static String getNodeValue(List list) {
    return Configuration.getListValue(list);
  }

  /**
   * Static helpers delegate to the ConfigurationCache singleton.
   */
  public static Document getDocument(String file) throws ConfigurationException {
    return ConfigurationCache.instance().getDocument(file);
  }

  public static boolean isCompositeConfiguration(Document document) {
    return ConfigurationCache.isCompositeConfiguration(document);
  }

  public static Document readCompositeConfiguration(URL baseUrl,
      Document document) throws ConfigurationException {
    return ConfigurationCache.instance().readCompositeConfiguration(baseUrl,
        document);
  }
}
