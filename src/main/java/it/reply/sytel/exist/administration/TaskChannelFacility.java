/*
 * Pairs a channel's configuration with the facilities of its tasks for display. The id and
 * description are read from the configuration on each call, and lookup failures are wrapped in
 * AdministrationException.
 */
package it.reply.sytel.exist.administration;

import it.reply.sytel.exist.config.Configuration;

public class TaskChannelFacility {
	
	Configuration config = null;
	TaskFacility[] taskFacilities = null;
	
	public TaskChannelFacility(Configuration conf,TaskFacility[] facilities){
		config = conf;
		taskFacilities = facilities;
	}
	
	public String getChannelId() throws AdministrationException{
		try {
			return config.get("@id");
		} catch (Exception exc) {
			throw new AdministrationException("Error getting channel id", exc);
		}
	}

	public String getChannelDescription() throws AdministrationException{
		try {
			return config.get("Description/text()");
		} catch (Exception exc) {
			throw new AdministrationException("Error getting channel description", exc);
		}
	}
	
	public TaskFacility[] getTaskFacilities(){
		return this.taskFacilities;
	}
}
