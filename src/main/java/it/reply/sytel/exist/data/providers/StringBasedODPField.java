package it.reply.sytel.exist.data.providers;

import org.w3c.dom.Node;

/**
 * This is a String based implementation of an ODPField.
 */
public class StringBasedODPField implements ODPField {

    private String value;

    /**
     * Main Constructor
     * @param value The value field.
     */
    public StringBasedODPField(String value) {
        this.value = value;
    }

    /**
     *  The asString method - returns the field value
     */
    public String asString() throws ObjectDataProviderException {
        return value;
    }

    /**
     *  The asBytes method - returns the field value encoded with the platform default charset,
     *  the one BytesBasedODPField decodes with.
     */
    public byte[] asBytes() throws ObjectDataProviderException {
        return value == null ? null : value.getBytes();
    }

    /**
     *  The asXMLDoc method - returns the field value parsed as XML, a new document on each call
     */
    public Node asXMLDoc() throws ObjectDataProviderException {
        it.reply.sytel.exist.util.xml.XMLUtils parser = null;
        try {
            parser = it.reply.sytel.exist.util.xml.XMLUtils.getParserInstance();
            return parser.parseDOM(value);
        } catch (Exception exc) {
            throw new ObjectDataProviderException("Can't convert to XML Document", exc);
        } finally {
            it.reply.sytel.exist.util.xml.XMLUtils.releaseParserInstance(parser);
        }
    }
}
