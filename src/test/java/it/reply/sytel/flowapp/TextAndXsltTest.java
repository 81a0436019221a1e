/*
 * Checks ${name} expansion from system properties, and the XSLTFunctions helpers both as extension
 * functions called from a stylesheet and as direct calls on DOM nodes.
 */
package it.reply.sytel.flowapp;

import static org.junit.Assert.assertEquals;

import it.reply.sytel.flowapp.util.txt.SystemPropertiesExpander;
import it.reply.sytel.flowapp.util.xml.XSLTFunctions;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class TextAndXsltTest {

    @Test
    public void systemPropertiesExpanderReplacesKnownNamesOnly() {
        System.setProperty("flowapp.test.host", "127.0.0.1");
        // The known property is replaced, and an unset name stays in the text as written.
        assertEquals("tcp://127.0.0.1:${flowapp.none}", SystemPropertiesExpander.expand("tcp://${flowapp.test.host}:${flowapp.none}"));
    }

    @Test
    public void stylesheetCallsXsltFunctionsAndElementsKeepAttributes() throws Exception {
        String xsl = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
                + " xmlns:f='xalan://it.reply.sytel.flowapp.util.xml.XSLTFunctions' exclude-result-prefixes='f'>"
                + "<xsl:output omit-xml-declaration='yes'/>"
                + "<xsl:template match='/'><out><xsl:value-of select='f:upperCase(string(/in/item))'/>"
                + "<xsl:value-of select=\"f:trim(' 007 ')\"/></out></xsl:template></xsl:stylesheet>";
        TransformerFactory factory = TransformerFactory.newInstance("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl", null);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, false);
        Transformer transformer = factory.newTransformer(new StreamSource(new StringReader(xsl)));
        StringWriter out = new StringWriter();
        transformer.transform(new StreamSource(new StringReader("<in><item code='a'>abc</item></in>")), new StreamResult(out));
        // upperCase turns the item text into ABC and trim removes the spaces around 007;
        // exclude-result-prefixes keeps the f namespace off the output element.
        assertEquals("<out>ABC007</out>", out.toString());

        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader("<in><item code='a'>abc</item></in>")));
        // Called directly, upperCase takes a node list and returns nodes whose text is upper-cased
        // while the element keeps its code attribute.
        Element upper = (Element) XSLTFunctions.upperCase(doc.getElementsByTagName("item")).item(0);
        assertEquals("ABC", upper.getTextContent());
        assertEquals("a", upper.getAttribute("code"));
    }
}
