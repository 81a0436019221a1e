/*
 * A field value readable as text, raw bytes or an XML DOM node; each accessor may throw.
 */
package it.reply.sytel.exist.data.providers;

import org.w3c.dom.Node;

public interface ODPField
{
	public String asString() throws ObjectDataProviderException;
	public byte[] asBytes() throws ObjectDataProviderException;
	public Node asXMLDoc() throws ObjectDataProviderException;
}
