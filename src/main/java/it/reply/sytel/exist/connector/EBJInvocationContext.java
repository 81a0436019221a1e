/*
 * Carries, for error reporting, the call name, the channels manager and the EBJManagement that
 * were active when a failure happened. Each is set through its setter and read back unchanged. The
 * inherited subSystem field is fixed to EBJConnector at construction, so reports from this
 * connector are tagged with their source.
 */
package it.reply.sytel.exist.connector;

import it.reply.sytel.exist.connector.channels.EBJChannelsManager;
import it.reply.sytel.exist.internal.InvocationContext;

/**
 * This class represents the context inside which the component
 * is working at the time the exception is occurred.
 *
 */
public class EBJInvocationContext extends InvocationContext
{
    
String call;

EBJChannelsManager chanellManager;

EBJManagement ebjManagement;

//*********************************************** METHODS **************************************************//

public EBJInvocationContext()
{
	super();
	init();
}

private void init()
{
	   // Assigned after super() has run, so this value replaces whatever the parent constructor
	   // left in subSystem.
	   subSystem = "EBJConnector";
}

public void setCall(String call)
{
   this.call = call;
}

public void setChanellManager(EBJChannelsManager chanellManager)
{
   this.chanellManager = chanellManager;
}

public void setEbjManagement(EBJManagement ebjManagement)
{
   this.ebjManagement = ebjManagement;
}

public String getCall()
{
   return this.call;
}

public EBJChannelsManager getChanellManager()
{
   return this.chanellManager;
}

public EBJManagement getEbjManagement()
{
   return this.ebjManagement;
}

}
