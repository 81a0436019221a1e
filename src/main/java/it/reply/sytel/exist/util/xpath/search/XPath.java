package it.reply.sytel.exist.util.xpath.search;

/**
 * An XPath expression to be evaluated by XPathAPI. The expression is compiled at each
 * evaluation, so syntax errors surface there, not here.
 */
public class XPath {
	private final String expression;

	public XPath(String expression) {
		if (expression == null)
			throw new IllegalArgumentException("XPath expression is null");
		this.expression = expression;
	}

	String getExpression() {
		return expression;
	}
}
