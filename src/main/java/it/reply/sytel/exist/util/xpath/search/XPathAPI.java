package it.reply.sytel.exist.util.xpath.search;

import it.reply.sytel.exist.config.PrivilegedConfigurationAccess;

import java.util.ArrayList;
import java.util.List;

import org.jaxen.JaxenException;
import org.jaxen.SimpleNamespaceContext;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XPath selection over DOM nodes, evaluated with Jaxen. Namespace prefixes used in an expression
 * are resolved against the namespaces in scope at the context node (for a Document, at its
 * document element), so an expression can use the prefixes of the document it is applied to.
 * Instances hold no state and may be shared.
 */
public class XPathAPI {

	/**
	 * Returns the first node selected by the expression, or null when nothing matches or the
	 * expression gives a plain value (string, number, boolean) instead of nodes.
	 */
	public Node selectSingleNode(Node contextNode, XPath xpath) throws JaxenException {
		Object result = compile(contextNode, xpath).selectSingleNode(contextNode);
		return (result instanceof Node) ? (Node) result : null;
	}

	/**
	 * Returns the selected nodes in document order, as an empty list when nothing matches.
	 * Results that are not nodes (plain values) are left out.
	 */
	public NodeList selectNodeList(Node contextNode, XPath xpath) throws JaxenException {
		List<?> result = compile(contextNode, xpath).selectNodes(contextNode);
		List<Node> nodes = new ArrayList<Node>();
		if (result != null) {
			for (Object obj : result) {
				if (obj instanceof Node)
					nodes.add((Node) obj);
			}
		}
		return new ListNodeList(nodes);
	}

	/**
	 * String value of a node: its own value for text and attribute nodes, the concatenated
	 * values of its descendants for an element, null for a Document. Same as
	 * PrivilegedConfigurationAccess.getNodeValue.
	 */
	public static String getNodeValue(Node node) {
		return PrivilegedConfigurationAccess.getNodeValue((Object) node);
	}

	private static DOMXPath compile(Node contextNode, XPath xpath) throws JaxenException {
		DOMXPath compiled = new DOMXPath(xpath.getExpression());
		Element nsElement = namespaceElement(contextNode);
		if (nsElement != null) {
			SimpleNamespaceContext nsContext = new SimpleNamespaceContext();
			nsContext.addElementNamespaces(compiled.getNavigator(), nsElement);
			compiled.setNamespaceContext(nsContext);
		}
		return compiled;
	}

	/**
	 * The element whose in-scope namespaces bind the expression prefixes.
	 */
	private static Element namespaceElement(Node node) {
		if (node == null)
			return null;
		switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
				return (Element) node;
			case Node.DOCUMENT_NODE:
				return ((Document) node).getDocumentElement();
			case Node.ATTRIBUTE_NODE:
				return ((Attr) node).getOwnerElement();
			default:
				Node parent = node.getParentNode();
				return (parent != null && parent.getNodeType() == Node.ELEMENT_NODE) ? (Element) parent : null;
		}
	}

	/**
	 * NodeList over a list of selected nodes.
	 */
	private static class ListNodeList implements NodeList {
		private final List<Node> nodes;

		ListNodeList(List<Node> nodes) {
			this.nodes = nodes;
		}

		public Node item(int index) {
			return (index >= 0 && index < nodes.size()) ? nodes.get(index) : null;
		}

		public int getLength() {
			return nodes.size();
		}
	}
}
