/*
 * Contract for a step that transforms an EBData: init reads its configuration node, execute maps
 * input plus an environment map to output, and cleanUp tears it down.
 */
package it.reply.sytel.exist.internal.data;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBException;

import java.util.HashMap;

public interface ChangeEBData {
	
	public void init(Configuration nodeConf) throws ConfigurationException;
	
	public void cleanUp();
	
	public EBData execute(EBData inputEBData, HashMap environmentMap) throws EBException;

}
