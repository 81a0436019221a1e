package it.reply.sytel.exist.util.xml;

import it.reply.sytel.exist.util.xpath.search.XPath;
import it.reply.sytel.exist.util.xpath.search.XPathAPI;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jaxen.JaxenException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM parsing, serialization and XPath selection.<br>
 * An instance holds its own parser and serializer, which are not thread safe: take one with
 * {@link #getParserInstance()}, use it from one thread only, and hand it back with
 * {@link #releaseParserInstance(XMLUtils)} (typically in a finally block).
 */
public class XMLUtils {
	/** Encoding used by the serializations that take none. */
	private static final String DEFAULT_ENCODING = "UTF-8";

	/** Maximum number of idle instances kept for reuse. */
	private static final int MAX_POOL_SIZE = 32;

	private static final Deque<XMLUtils> pool = new ArrayDeque<XMLUtils>();

	/** Created on first use; JAXP factories are used only while holding the class lock. */
	private static DocumentBuilderFactory builderFactory = null;
	private static TransformerFactory transformerFactory = null;

	private final DocumentBuilder builder;
	private final Transformer transformer;
	/** True while the instance sits in the pool, so a double release does not add it twice. */
	private boolean pooled = false;

	private XMLUtils() throws XMLUtilsException {
		try {
			synchronized (XMLUtils.class) {
				if (builderFactory == null) {
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					factory.setNamespaceAware(true);
					// do not resolve external entities of the parsed data
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					builderFactory = factory;
				}
				if (transformerFactory == null) {
					// The JDK's own implementation, so the output does not depend on which XSLT
					// engine happens to be first on the classpath.
					transformerFactory = TransformerFactory.newDefaultInstance();
				}
				builder = builderFactory.newDocumentBuilder();
				transformer = transformerFactory.newTransformer();
			}
		} catch (ParserConfigurationException | TransformerConfigurationException exc) {
			throw new XMLUtilsException("Cannot create the XML parser or serializer: " + exc, exc);
		}
		builder.setErrorHandler(new ErrHandler());
	}

	/**
	 * Returns an instance from the pool, or a new one when the pool is empty.
	 * @throws XMLUtilsException if the parser or the serializer cannot be created
	 */
	public static XMLUtils getParserInstance() throws XMLUtilsException {
		synchronized (pool) {
			XMLUtils instance = pool.poll();
			if (instance != null) {
				instance.pooled = false;
				return instance;
			}
		}
		return new XMLUtils();
	}

	/**
	 * Hands an instance back to the pool. Null is ignored, and so is an instance already
	 * released; when the pool is full the instance is dropped.
	 */
	public static void releaseParserInstance(XMLUtils instance) {
		if (instance == null)
			return;
		synchronized (pool) {
			if (instance.pooled || pool.size() >= MAX_POOL_SIZE)
				return;
			instance.pooled = true;
			pool.push(instance);
		}
	}

	/**
	 * Parses an XML string into a namespace aware Document.
	 * @throws XMLUtilsException if the text is null or not well-formed XML
	 */
	public Document parseDOM(String xml) throws XMLUtilsException {
		if (xml == null)
			throw new XMLUtilsException("Cannot parse XML: null string");
		return parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * Parses an XML stream into a namespace aware Document; the encoding is taken from the
	 * stream itself (BOM or XML declaration, UTF-8 by default). The stream is read to its end
	 * but closing it is left to the caller.
	 * @throws XMLUtilsException if the stream is null, cannot be read or is not well-formed XML
	 */
	public Document parseDOM(InputStream in) throws XMLUtilsException {
		if (in == null)
			throw new XMLUtilsException("Cannot parse XML: null stream");
		return parse(new InputSource(in));
	}

	private Document parse(InputSource source) throws XMLUtilsException {
		try {
			return builder.parse(source);
		} catch (SAXException exc) {
			throw new XMLUtilsException("Error parsing XML: " + exc, exc);
		} catch (IOException exc) {
			throw new XMLUtilsException("Error reading XML: " + exc, exc);
		}
	}

	/**
	 * Serializes a document in the default encoding (UTF-8), with XML declaration and without
	 * indentation.
	 */
	public String serializeDOM(Document doc) throws XMLUtilsException {
		return serializeDOM(doc, DEFAULT_ENCODING, true, false);
	}

	/**
	 * Serializes a document with XML declaration naming the given encoding, without indentation.
	 * Characters the encoding cannot hold are written as character references.
	 */
	public String serializeDOM(Document doc, String encoding) throws XMLUtilsException {
		return serializeDOM(doc, encoding, true, false);
	}

	/**
	 * Serializes a node (and its subtree) in the default encoding (UTF-8).
	 * @param xmlDeclaration whether the output starts with an XML declaration
	 * @param indent whether the output is pretty-printed, with child elements on new, indented
	 *        lines
	 */
	public String serializeDOM(Node node, boolean xmlDeclaration, boolean indent) throws XMLUtilsException {
		return serializeDOM(node, DEFAULT_ENCODING, xmlDeclaration, indent);
	}

	/**
	 * Serializes a node (and its subtree). The encoding is the one named by the XML declaration;
	 * characters it cannot hold are written as character references.
	 * @param xmlDeclaration whether the output starts with an XML declaration
	 * @param indent whether the output is pretty-printed, with child elements on new, indented
	 *        lines
	 * @throws XMLUtilsException if the node is null, the encoding is null, empty or unsupported,
	 *         or serialization fails
	 */
	public String serializeDOM(Node node, String encoding, boolean xmlDeclaration, boolean indent)
			throws XMLUtilsException {
		if (node == null)
			throw new XMLUtilsException("Cannot serialize a null node");
		checkEncoding(encoding);
		StringWriter writer = new StringWriter();
		// The declaration is written here rather than by the transformer, which would add
		// standalone="no" for Document nodes.
		if (xmlDeclaration) {
			writer.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>");
			if (indent)
				writer.write(System.lineSeparator());
		}
		try {
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
			transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", indent ? "2" : "0");
			transformer.transform(new DOMSource(node), new StreamResult(writer));
		} catch (TransformerException exc) {
			throw new XMLUtilsException("Error serializing XML: " + exc, exc);
		}
		return writer.toString();
	}

	/**
	 * Serializes a node (a Document included) to bytes in the given encoding, with an XML
	 * declaration naming it and without indentation.
	 * @throws XMLUtilsException if the node is null, the encoding is null, empty or unsupported,
	 *         or serialization fails
	 */
	public byte[] serializeDOMToByteArray(Node node, String encoding) throws XMLUtilsException {
		String xml = serializeDOM(node, encoding, true, false);
		return xml.getBytes(Charset.forName(encoding));
	}

	/**
	 * Selects nodes by XPath from the context node, with the prefixes in scope at the context node
	 * (see XPathAPI). Gives an empty list when nothing matches; plain values are left out.
	 * @throws XMLUtilsException if the context node is null or the expression is invalid
	 */
	public NodeList selectNodeList(Node contextNode, String xpath) throws XMLUtilsException {
		if (contextNode == null)
			throw new XMLUtilsException("Cannot evaluate XPath " + xpath + " on a null node");
		try {
			return new XPathAPI().selectNodeList(contextNode, new XPath(xpath));
		} catch (JaxenException | IllegalArgumentException exc) {
			throw new XMLUtilsException("Error evaluating XPath " + xpath + ": " + exc, exc);
		}
	}

	/**
	 * Text content of a node: the value of a text or attribute node, the concatenated text of
	 * an element's descendants, the document element's text for a Document; never null.
	 * @param trim whether leading and trailing whitespace is removed
	 * @throws XMLUtilsException if the node is null
	 */
	public String getNodeContent(Node node, boolean trim) throws XMLUtilsException {
		if (node == null)
			throw new XMLUtilsException("Cannot get the content of a null node");
		if (node.getNodeType() == Node.DOCUMENT_NODE) {
			node = ((Document) node).getDocumentElement();
			if (node == null)
				return "";
		}
		String value = XPathAPI.getNodeValue(node);
		if (value == null)
			value = "";
		return trim ? value.trim() : value;
	}

	private static void checkEncoding(String encoding) throws XMLUtilsException {
		if (encoding == null || encoding.length() == 0)
			throw new XMLUtilsException("No encoding given for XML serialization");
		boolean supported;
		try {
			supported = Charset.isSupported(encoding);
		} catch (IllegalArgumentException exc) {
			supported = false;
		}
		if (!supported)
			throw new XMLUtilsException("Unsupported encoding for XML serialization: " + encoding);
	}
}
