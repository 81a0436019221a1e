package it.reply.sytel.exist.data.providers;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * This is a byte[] based implementation of an ODPField.
 */
public class BytesBasedODPField implements ODPField {
    
    /**
     * The array is kept and returned as passed in, with no copy, so changing it through asBytes
     * changes this field.
     */
    private byte[] value;
    /**
     * Holds the parsed document after the first successful asXMLDoc call.
     */
    Document doc = null;
    
    /**
     * Main Constructor
     * @param value The value field.
     */
    public BytesBasedODPField(byte[] value) {
        this.value = value;
    }
    
    /**
     *  The asBytes nethod - returns the field value
     */
    public byte[] asBytes() throws ObjectDataProviderException {
        return value;
    }
    
    /**
     *  The asString method - returns the field value as String
     */
    public String asString() throws ObjectDataProviderException {
        // Decoded with the platform default charset.
        return new String(value);
    }
    
    /**
     *  The asXMLDoc method - returns the field value parsed as XML
     */
    public Node asXMLDoc() throws ObjectDataProviderException {
        if(doc == null) 
        {
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();  
                dbf.setNamespaceAware(true);  
                dbf.setValidating(false);  
                // Do not resolve external entities
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setExpandEntityReferences(false);
                
                
                DocumentBuilder db = dbf.newDocumentBuilder ();
                ByteArrayInputStream bais = new ByteArrayInputStream(value);
                // If parsing throws, doc stays null, so the next call parses again.
                doc = db.parse(bais);
                
            } catch (Exception exc) {
                throw new ObjectDataProviderException("Can't convert to XML Document", exc);
            }
        }
        // Callers get a deep clone, so changes to it never reach the cached document.
        return doc.cloneNode(true);
    }
}
