/*
 * Runs each received message through an ordered list of protocol conditions and lets the first one
 * that matches handle it instead of the rest of the chain. init reads the name attribute and the
 * Rules node, whose children of type protocol-condition are built by Factory into the conditions
 * vector in their configuration order. messageReceived tests those conditions one by one inside a
 * pushed logging context and passes unmatched messages to the next filter. Every other event
 * callback only delegates to IoFilterAdapter, which forwards the event unchanged.
 */
package it.reply.sytel.exist.mina.filter.protocol;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.config.CreationException;
import it.reply.sytel.exist.config.Factory;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.log.NMDC;
import it.reply.sytel.exist.mina.container.ExistIoBufferWrapper;
import it.reply.sytel.exist.mina.container.MinaUtils;
import it.reply.sytel.exist.mina.filter.ExistFilter;
import it.reply.sytel.exist.mina.filter.protocol.condition.ProtocolCondition;

import java.util.Vector;

import org.apache.log4j.Logger;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.filterchain.IoFilterChain;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.WriteRequest;

public class MessageMatcherApplicationProcol extends IoFilterAdapter  implements ExistFilter {
	

	private static Logger log = EAILogger.getLogger(MessageMatcherApplicationProcol.class); 

 
  
     /**
      * Taken from the name attribute in init and used only in log messages.
      */
     private String filterName;
     
     /**
      * Filled by buildContitionVector; its order decides which condition wins, and it stays null
      * until init runs, so messageReceived needs init to have been called first.
      */
     private Vector<ProtocolCondition> conditions;

    
	
	public MessageMatcherApplicationProcol() {

        super();
	}
	

	@Override
	public void init(Configuration conf) throws InitializationException {

    	try {        		
    		
        	filterName = conf.get("@name");

        	log.debug("Initializing MessageMatcherApplicationProcol: '"+filterName+"'");
        	
        	// The Rules child must exist; without it init fails with an InitializationException
        	// wrapping a ConfigurationException.
        	Configuration rulesConfig = conf.getSubConfiguration("Rules"); 
        	
        	 if(rulesConfig == null){
        		 throw new ConfigurationException("Rules config node is null");
        	 }
        	 
            
            buildContitionVector(rulesConfig);
        	
    	}catch (ConfigurationException ce) {
	    		throw new InitializationException("Error in manage MessageMatcherApplicationProcol configuration",ce);
		}
    	
    }
	
	/**
	 * This method reads from the Rules config node all the Condition Configuration Node ad create list of
	 * conditions
	 * @param config	the Rules configuration node
	 * @throws InitializationException
	 */
	private void buildContitionVector(Configuration config) throws InitializationException {
		
		log.debug("Building Condition Vector");
		
		// A new vector is assigned before parsing, so calling init again replaces the earlier
		// conditions rather than appending to them.
		conditions = new Vector<ProtocolCondition>();
		
		try {
			
			//get all childs of the Rules Configuration node with Configuration of type "protocol-condition"
			Configuration[] conditionsConf = config.getSubConfigurations("./*[@type='protocol-condition']");
			
			// An empty rule set is rejected, so after a successful init there is at least one
			// condition to test.
			if (conditionsConf.length == 0){
				throw new ConfigurationException("Rules config node doesn't contain any Condition node");
			}
			
			Factory factory = new Factory(log);
			
			for (int i = 0; i < conditionsConf.length; i++) {
				// Factory builds each object from its configuration node, and the cast requires
				// that object to be a ProtocolCondition.
				ProtocolCondition condition = (ProtocolCondition) factory.createObject(conditionsConf[i]);
				conditions.add(condition);
			}
		} catch (CreationException ce) {
			// Both checked failures are rewrapped as InitializationException, so callers of init
			// see a single exception type.
			throw new InitializationException("Error in manage Condition Configuration", ce);
		} catch (ConfigurationException ce) {
			throw new InitializationException("Error in create ProtocolCondition", ce);
		}
	}
	


	@Override
	public void destroy() throws Exception {
		super.destroy();
	}

	@Override
	public void exceptionCaught(NextFilter nextFilter, IoSession session,
			Throwable cause) throws Exception {
		super.exceptionCaught(nextFilter, session, cause);
	}

	@Override
	public void filterClose(NextFilter nextFilter, IoSession session)
			throws Exception {
		super.filterClose(nextFilter, session);
	}

	@Override
	public void filterWrite(NextFilter nextFilter, IoSession session,
			WriteRequest writeRequest) throws Exception {
		super.filterWrite(nextFilter, session, writeRequest);
	}

	/**
	 * This no-argument init is the MINA filter lifecycle hook and is separate from
	 * init(Configuration), which loads the rules.
	 */
	@Override
	public void init() throws Exception {
		super.init();
	}

    /**
     * This method is the start point of the filter.
     * It checks the configured conditions in order and executes the protocol of the
     * first condition that is verified. If no condition is verified, the message is
     * forwarded to the next filter in the chain.
     *
     * @param nextFilter	the next filter in the chain
     * @param session	this is the connected session between the container and the client (business application)
     * @param message	the received message
     */
	@Override
	public void messageReceived(NextFilter nextFilter, IoSession session,
			Object message) throws Exception {
		
		  
		try{
			  
		    // A fresh logging context is pushed so the server and subsystem values set here apply
		    // to this message only; the finally block pops it even when a condition throws.
		    NMDC.push();
		      
		    NMDC.setServer(MinaUtils.serverName);	  
		    NMDC.setSubSystem("MINACONTAINER");
		      
            //used to store if a condition is fired
			boolean conditionFired = false; 
			
			
            log.debug("messageReceived: Received message: '"+message+"' istance of ExistIoBufferWrapper: "+ (message instanceof ExistIoBufferWrapper)+"   "+ Thread.currentThread().getName());

           
    		log.debug("Searching fired condition");
    		for (int i = 0; i < conditions.size(); i++) {

    			// Conditions are tested in vector order and the loop stops at the first match, so
    			// when two conditions both match only the earlier one runs its protocol.
    			if (conditions.get(i).isVerified(nextFilter, session, message)){
    				
    				conditions.get(i).executeProtocol(nextFilter, session, message);
    		        conditionFired = true;
    				break;
    			}
    		}
    		// Only unmatched messages go on down the chain; a matched message is not forwarded
    		// here, so passing it on is left to the condition's executeProtocol.
    		if(!conditionFired){
        		log.debug("No fired condition. Forwarding message to the next element in the chain");
            	super.messageReceived(nextFilter, session, message);
    		}
		    return ;
		    
		}finally{
			
		    NMDC.pop();
		}
	}

	/**
	 * Logs the configured name before forwarding, so the log shows which filter instance saw the
	 * sent message.
	 */
	@Override
	public void messageSent(NextFilter nextFilter, IoSession session,

		WriteRequest writeRequest) throws Exception {
		
		log.debug("MessageMatcherApplicationProcol :'" + filterName
				+ "' - messageSent");
		super.messageSent(nextFilter, session, writeRequest);
	}

	@Override
	public void onPostAdd(IoFilterChain parent, String name,

		NextFilter nextFilter) throws Exception {
		super.onPostAdd(parent, name, nextFilter);
	}

	@Override
	public void onPostRemove(IoFilterChain parent, String name,

		NextFilter nextFilter) throws Exception {
		super.onPostRemove(parent, name, nextFilter);
	}

	@Override
	public void onPreAdd(IoFilterChain parent, String name,

		NextFilter nextFilter) throws Exception {
		super.onPreAdd(parent, name, nextFilter);
	}

	@Override
	public void onPreRemove(IoFilterChain parent, String name,

		NextFilter nextFilter) throws Exception {
		super.onPreRemove(parent, name, nextFilter);
	}

	@Override
	public void sessionClosed(NextFilter nextFilter, IoSession session)

		throws Exception {
		super.sessionClosed(nextFilter, session);
	}

	@Override
	public void sessionCreated(NextFilter nextFilter, IoSession session)

		throws Exception {
		super.sessionCreated(nextFilter, session);
	}

	@Override
	public void sessionIdle(NextFilter nextFilter, IoSession session,

		IdleStatus status) throws Exception {
		super.sessionIdle(nextFilter, session, status);
	}

	@Override
	public void sessionOpened(NextFilter nextFilter, IoSession session)

		throws Exception {
		super.sessionOpened(nextFilter, session);
	}

	@Override
	public String toString() {
		return super.toString();
	}

	
	

}
