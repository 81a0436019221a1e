/*
 * Action naming a component to start. The name is read from the component attribute during init
 * and kept in the inherited params map under COMPONENT_NAME, so getParam(COMPONENT_NAME) and
 * getComponent return the same value.
 */
package it.reply.sytel.exist.management.component;

import it.reply.sytel.exist.configuration.XMLConfig;
import it.reply.sytel.exist.configuration.XMLConfigException;
import it.reply.sytel.exist.management.DomainAction;

import org.w3c.dom.Node;

public class StartComponentAction extends DomainAction{

	private static final long serialVersionUID = 4059782204260141878L;
	
	public static final String COMPONENT_NAME = "component_name";
	
	public StartComponentAction(){
	}
	
	public StartComponentAction(String name){
		super(name);
	}

	protected final void internalInit(Node node) throws XMLConfigException {
		String component = XMLConfig.get(node,"@component");
		this.setComponent(component);
	}

	public final void setComponent(String component){
		this.params.put(COMPONENT_NAME,component);
	}
	
	/**
	 * Returns null until init or setComponent has run.
	 */
	public final String getComponent(){
		return (String) this.params.get(COMPONENT_NAME);
	}

}
