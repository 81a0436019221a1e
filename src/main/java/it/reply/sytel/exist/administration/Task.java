/*
 * Defines the abstract base for an administered task, built from an XML configuration node. The
 * constructor keeps a deep copy of that node and reads the optional output-formatter,
 * info-formatter and label attributes, each defaulting to an empty string. Each instance gets an
 * ID when it is created. Subclasses provide status, stopping, purging and the owning channel.
 */
package it.reply.sytel.exist.administration;

import java.util.Date;
import java.util.Random;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public abstract class Task{

	private static final Random random = new Random();
	/**
	 * The ID takes the form "Task:<millis>:<n>", where n comes from nextInt(Integer.MAX_VALUE) and
	 * so lies between 0 and MAX_VALUE-1. Two tasks created in the same millisecond differ only by
	 * n.
	 */
	private String id = "Task:"+new Date().getTime()+":"+random.nextInt(Integer.MAX_VALUE);
	private Node configNode = null;
	private String outputFormatterId;
	private String infoFormatterId;
	private String label;

	protected Task(Node confNode) throws AdministrationException {
		try{
			// The deep copy means later edits to the caller's node do not reach the node returned
			// by getConfigNode.
			configNode=confNode.cloneNode(true);
			
			NamedNodeMap nodeMap = confNode.getAttributes();
			Node attributeNode = null;
			outputFormatterId = "";
			attributeNode=nodeMap.getNamedItem("output-formatter");
			if (attributeNode != null){
				outputFormatterId=attributeNode.getNodeValue();
			}
			infoFormatterId = "";
			attributeNode=nodeMap.getNamedItem("info-formatter");
			if (attributeNode != null){
				infoFormatterId=attributeNode.getNodeValue();
			}
			label = "";
			attributeNode=nodeMap.getNamedItem("label");
			if (attributeNode != null){
				label=attributeNode.getNodeValue();
			}

		}catch (Exception exc){
    		// Any failure is rethrown as AdministrationException, including a null confNode or a
    		// non-element node whose getAttributes() returns null.
    		throw new AdministrationException("Error creating Task",exc);
		}
	}
	
	public String getID(){
		return this.id;
	}
	
	public abstract TaskStatus getStatus() throws AdministrationException;
	
	public abstract void setStatus(TaskStatus status);

	public Node getConfigNode() {
		return configNode;
	}

	public abstract void stop() throws AdministrationException;
	
	public abstract void purge() throws AdministrationException;
	
	public abstract TaskChannel getTaskChannel();
	
	public String getOutputFormatterId() {
		return outputFormatterId;
	}

		public String getInfoFormatterId() {
		return infoFormatterId;
	}

	public String getLabel(){
		return label;
	}
}
