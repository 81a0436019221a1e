package it.reply.sytel.exist.data.providers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * This is a DOM Node based implementation of an ODPField.
 */
public class DomBasedODPField implements ODPField {
    
    private Node value;
    /**
     * Filled by the first successful asBytes call and reused afterwards.
     */
    byte[] serialized = null;
    
    /**
     * Main Constructor
     * @param val The value field.
     */
    public DomBasedODPField(Node val) {
        value = val;
    }
    
    /**
     *  The asBytes nethod - returns the field value
     */
    public byte[] asBytes() throws ObjectDataProviderException {
        if(serialized == null) 
        {
            try {
                // Serializing DOM here - not very efficient, but working!
                TransformerFactory factory = TransformerFactory.newInstance();
                // An identity transformer simply writes the node out as XML using the default
                // output settings.
                Transformer transformer = factory.newTransformer();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                Source xmlSource=new DOMSource(value);
                StreamResult result=new StreamResult(baos);
                transformer.transform(xmlSource, result);  

                serialized = baos.toByteArray();
            } catch (Exception exc) {
                throw new ObjectDataProviderException("Can't convert xml document to bytes", exc);
            }
        }
        
        // A fresh copy is returned on every call, so callers can change it without touching the
        // cached serialization.
        byte[] bytes = null;
        if(serialized != null) {
            bytes = new byte[serialized.length];
            for(int i = 0; i < serialized.length; i++) {
                bytes[i] = serialized[i];
            }
        }
        return bytes;
    }
    
    /**
     *  The asString method - returns the field value as String
     */
    public String asString() throws ObjectDataProviderException 
    {
        // Decoded as UTF-8, the default output encoding of the identity transformer.
        return new String(asBytes(), Charset.forName("UTF-8"));
    }
    
    /**
     *  The asXMLDoc method - returns a copy of the field value
     */
    public Node asXMLDoc() throws ObjectDataProviderException 
    {
        // A deep clone, so callers cannot modify the stored node.
        return value.cloneNode(true);
    }
}
