/*
 * Base for serializable management actions. init reads the action name from the node's name
 * attribute and then hands the same node to the subclass's internalInit, which can store values in
 * the shared params map read through getParam.
 */
package it.reply.sytel.exist.management;

import it.reply.sytel.exist.configuration.XMLConfig;
import it.reply.sytel.exist.configuration.XMLConfigException;

import java.io.Serializable;
import java.util.HashMap;

import org.w3c.dom.Node;

public abstract class DomainAction implements Serializable{
	
	private static final long serialVersionUID = 9179681287845850367L;
	
	protected HashMap params = new HashMap();
	private String name = "";

	public DomainAction(){
	}
	
	public DomainAction(String name){
		this.name = name;
	}
	
	/**
	 * Being final ensures the name is always set before internalInit runs.
	 */
	public final void init(Node node) throws XMLConfigException{
		this.name = XMLConfig.get(node, "@name");
		this.internalInit(node);
	}
	
	public final String getName() {
		return name;
	}
	
	public final void setParam(String key, Object value){
		this.params.put(key,value);
	}
	
	public final Object getParam(String key){
		return this.params.get(key);
	}
	
	protected abstract void internalInit(Node node) throws XMLConfigException;
}
