/*
 * Builds a node's absolute XPath by walking up its ancestors to the document, prepending one step
 * per level so the path reads from the root down.
 */
package it.reply.sytel.exist.util.xpath;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * Builds the absolute XPath of a DOM node, e.g. /a[1]/b[2]/@c.
 */
public final class XPathFinder {

    private XPathFinder() {
    }

    public static String buildXPath(Node node) {
        StringBuilder sb = new StringBuilder();
        Node current = node;
        while (current != null && current.getNodeType() != Node.DOCUMENT_NODE) {
            // Attributes are not siblings, so they get an unindexed /@name step and the walk
            // continues from the owner element.
            if (current.getNodeType() == Node.ATTRIBUTE_NODE) {
                sb.insert(0, "/@" + current.getNodeName());
                current = ((Attr) current).getOwnerElement();
                continue;
            }
            String step;
            switch (current.getNodeType()) {
                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                    step = "text()";
                    break;
                case Node.COMMENT_NODE:
                    step = "comment()";
                    break;
                default:
                    step = current.getNodeName();
            }
            // Position counts earlier siblings with the same type and name, starting at 1; with
            // two earlier b elements, the step is b[3].
            int index = 1;
            for (Node sibling = current.getPreviousSibling(); sibling != null; sibling = sibling.getPreviousSibling()) {
                if (sibling.getNodeType() == current.getNodeType() && sibling.getNodeName().equals(current.getNodeName())) index++;
            }
            sb.insert(0, "/" + step + "[" + index + "]");
            current = current.getParentNode();
        }
        // A null node or a Document gives "/".
        return sb.length() == 0 ? "/" : sb.toString();
    }
}
