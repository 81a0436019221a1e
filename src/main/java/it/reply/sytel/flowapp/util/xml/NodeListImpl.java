/*
 * Collects DOM nodes one by one in a list and exposes them through the NodeList interface.
 */
package it.reply.sytel.flowapp.util.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A NodeList that nodes are added to.
 */
public class NodeListImpl implements NodeList {

    private final List<Node> nodes = new ArrayList<>();

    public void add(Node node) {
        nodes.add(node);
    }

    public Node item(int index) {
        // An index out of range returns null rather than throwing.
        return index >= 0 && index < nodes.size() ? nodes.get(index) : null;
    }

    public int getLength() {
        return nodes.size();
    }
}
