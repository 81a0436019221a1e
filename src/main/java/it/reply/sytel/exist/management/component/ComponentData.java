package it.reply.sytel.exist.management.component;

import java.io.Serializable;

/**
 * A component as listed by DomainManagerInt.getComponentList.
 */
public class ComponentData implements Serializable{

	private static final long serialVersionUID = -6462134810417436120L;

}
