package it.reply.sytel.exist.data.providers;

/**
 * A namespace prefix and its URI, bound for the XPath expressions of the operators.
 */
public class Namespace
{
	String prefix;
	String uri;

	public Namespace(String prefix, String uri)
	{
		this.prefix = prefix;
		this.uri = uri;
	}
}
