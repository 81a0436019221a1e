/*
 * Serves as the abstract base for a channel that runs and tracks tasks. init records the channel's
 * own id and the ids of the task elements directly under its configuration. supports() tests a
 * task node's id attribute against that list, so it returns false for every node until init has
 * run. Subclasses implement starting, listing, lookup, cleanup and shutdown.
 */
package it.reply.sytel.exist.administration;

import it.reply.sytel.exist.config.Configurable;
import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;

import java.util.Collection;
import java.util.Vector;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public abstract class TaskChannel implements Configurable{
	
	private String id = null;
	private Vector supportedTasks = new Vector();
	
	public void init(Configuration conf) throws InitializationException{
		try{
			id = conf.get("@id");
			// The pattern "*" selects only direct child elements, unlike the ".//" used when
			// listing a channel's tasks for display.
			Configuration[] idList = conf.getSubConfigurations("*[@type='task']");
			for (int i=0;i<idList.length;i++){
				Configuration idConf = idList[i];
				supportedTasks.add( idConf.get("@id") );
			}
		}catch (Exception exc){
			// Only the message is passed on, and the original exception's cause is not kept.
			throw new InitializationException(exc.getMessage());
		}
	}

	public abstract Collection getTaskList();
	
	public abstract Task getTask(String id);
	
	public abstract int removeExecutedTask() throws AdministrationException;
	
	public abstract void destroy() throws AdministrationException;
	
	public abstract Task startTask(Node taskNode) throws AdministrationException;
	
	public String getId(){
		return this.id;
	}
	
	/**
	 * The method returns false for a node with no attribute map, such as a non-element node, or
	 * with no id attribute. Otherwise the id must equal a recorded task id exactly.
	 */
	public boolean supports(Node taskNode){
		NamedNodeMap nodeMap = taskNode.getAttributes();
		if (nodeMap==null){
			return false;
		}
		Node attributeNode = nodeMap.getNamedItem("id");
		if (attributeNode==null){
			return false;
		}
		return supportedTasks.contains(attributeNode.getNodeValue());
	}
	
}
