/*
 * Abstract base for Java tasks, built from a DOM configuration node that is handed to Task.
 */
package it.reply.sytel.exist.administration.java;

import it.reply.sytel.exist.administration.AdministrationException;
import it.reply.sytel.exist.administration.Task;

import org.w3c.dom.Node;

public abstract class JavaTask extends Task {

    /**
     * Adds no setup of its own; AdministrationException comes only from the Task constructor.
     */
    protected JavaTask(Node confNode) throws AdministrationException{
        super(confNode);
    }

}
