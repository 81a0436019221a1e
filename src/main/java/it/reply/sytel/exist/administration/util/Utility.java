package it.reply.sytel.exist.administration.util;

import it.reply.sytel.exist.configuration.XMLConfig;
import it.reply.sytel.exist.util.xml.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Static utilities for the administration module.
 */
public class Utility {


    /**
     * Is provided only to create very simple output on console.
     * Prints out a node on a PrintStream.
     * @param n The node.
     * @param ps The print stream on which the node will be output.
     */
    public static void printNode(Node n,PrintStream ps){
        XMLUtils xmlUtils = null;
        try {
            xmlUtils = XMLUtils.getParserInstance();
            String serialized = xmlUtils.serializeDOM( n, false, true );
            ps.println(serialized);
        }
        catch (Exception exc){
            // Errors are printed and swallowed, so the caller cannot tell that nothing was
            // written.
            exc.printStackTrace();
            return;
        }
        finally{
            // Release only an instance that was obtained; if getParserInstance threw, there is
            // nothing to return.
            if (xmlUtils != null)
                XMLUtils.releaseParserInstance( xmlUtils );
        }
    }
    /**
     * Is provided only to create very simple output.
     * Prints out a node on a Writer.
     * @param n The node.
     * @param ps The writer on which the node will be output.
     */
    public static void printNode(Node n,Writer ps){
        XMLUtils xmlUtils = null;
        try {
            xmlUtils = XMLUtils.getParserInstance();
            String serialized = xmlUtils.serializeDOM( n, false, true );
            // The writer is neither flushed nor closed; the caller owns it.
            ps.write(serialized + "\n");
        }
        catch (Exception exc){
            exc.printStackTrace();
            return;
        }
        finally{
            if (xmlUtils != null)
                XMLUtils.releaseParserInstance( xmlUtils );
        }
    }

    private static TransformerFactory transformerFctory = null;


    /**
     * Transform the output of the task applying a tramsformation specified
     * in the task configuration.
     * @param outputNode The task output to transform.
     * @param ConfNode The configuration node whose first child element is the stylesheet.
     * @return the transformed output, or an error message on failure
     */
    public static String trasformTaskOutput(Node outputNode, Node ConfNode) {
        try {
            // The factory is created on the first call and reused by every later call.
            if (transformerFctory == null){
                // try to reuse the transformerFactory
                transformerFctory = TransformerFactory.newInstance();
            }

            // The first child element of the configuration node is used as the stylesheet.
            Node trasfNode = XMLConfig.getNode(ConfNode,"./*");

            DOMSource xmlSource = new DOMSource(outputNode);
            // Both Saxon and the JDK's XSLTC take a stylesheet DOMSource only as a whole document.
            Document xslDocument = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().newDocument();
            xslDocument.appendChild(xslDocument.importNode(trasfNode, true));
            DOMSource xslSource = new DOMSource(xslDocument);

            ByteArrayOutputStream baos = new ByteArrayOutputStream( );
            StreamResult result = new StreamResult( baos );
            // Both documents are echoed to standard output on every call.
            System.out.println("********* XML Source ************");
            Utility.printNode( outputNode, System.out );
            System.out.println("********* XSL Source ************");

            Utility.printNode( trasfNode, System.out );

            Transformer tansformer = transformerFctory.newTransformer(xslSource);
            
            tansformer.transform( xmlSource, result );

            // The bytes are decoded with the platform default charset.
            return baos.toString();
        }
        catch(Exception exc){
            // Failures come back as a message string in place of output, so callers never see an
            // exception.
            exc.printStackTrace();
            return "Problems formatting task output: " + exc.getMessage();
        }
    }


}
