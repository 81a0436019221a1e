/*
 * Contract for reloading configuration items on the local server, on one named server or across
 * the cluster, and for listing the configuration item names those servers report.
 */
package it.reply.sytel.exist.configuration.reloader;

import it.reply.sytel.exist.config.Configurable;

public interface ConfigurationReloader extends Configurable{


	public void reloadLocalConfiguration(String configurationId);	
	
	public void reloadLocalConfigurations();
		
	public void reloadGlobalConfiguration(String configurationId, String serverId);
	
	public void reloadGlobalConfiguration(String configurationId);
	
	public void  reloadGlobalConfigurations(String serverId);
	
	public void reloadGlobalConfigurations();
	
	public String[] getConfigurationItemsNames();
	
	public String[] getConfigurationItemsNames(String serverId);
	

	

}
