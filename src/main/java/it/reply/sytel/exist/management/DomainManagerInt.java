/*
 * Contract for a domain manager: it is initialised from a Configuration, runs DomainAction
 * objects, lists components, starts or stops them by name, and releases resources in destroy.
 */
package it.reply.sytel.exist.management;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.management.component.ComponentData;

public interface DomainManagerInt {

	void init(Configuration node) throws DomainManagerException;
	
	void executeDomainAction(DomainAction action) throws DomainManagerException;
	
	ComponentData[] getComponentList() throws DomainManagerException;
	
	void startComponent(String name) throws DomainManagerException;
	
	void stopComponent(String name, boolean withReplace) throws DomainManagerException;
	
	void destroy();

}
