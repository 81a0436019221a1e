/*
 * Matches the leading bytes of an incoming buffer against a configured string and, on a match,
 * runs a configured list of steps. init reads the attributes and builds the step list, so it must
 * run before either other method. isVerified decodes a region starting at byte zero and compares
 * it with the string, and executeProtocol runs each step in configuration order on the same
 * session and message.
 */
package it.reply.sytel.exist.mina.filter.protocol.condition;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.config.CreationException;
import it.reply.sytel.exist.config.Factory;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.mina.container.ExistIoBufferWrapper;
import it.reply.sytel.exist.mina.container.MinaException;
import it.reply.sytel.exist.mina.filter.protocol.condition.step.ConditionStep;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.session.IoSession;

public class StringMatchCondition implements ProtocolCondition {
	
	private String name;
	private String stringToMatch;
	private String encoding;
	/**
	 * Number of bytes decoded from the message start; it stays -1 until init sets the configured
	 * or derived value.
	 */
	private int regionMatch = -1;
	private static Logger log = EAILogger
	.getLogger(StringMatchCondition.class);
	
	
	private Vector<ConditionStep> steps;
	
	public StringMatchCondition() {}

	public void init(Configuration config) throws InitializationException {
		try {
			this.name = config.get("@name");
			this.stringToMatch = config.get("@string-to-match");
			// Without @encoding the charset is UTF8; with string-to-match "HELLO" and no
			// @region-match, the region becomes 5 bytes.
			this.encoding = config.get("@encoding","UTF8");
			// Defaults to the match string's byte length in the configured encoding, used below as
			// the number of bytes read.
			this.regionMatch = config.getInteger("@region-match", stringToMatch.getBytes(Charset.forName(this.encoding)).length);			
			
			log.debug("Initializing StringMatchCondition: '"
					+ this.name + "': "
					+ "string to Match '" + this.stringToMatch
					+ "' -- " + "encoding '" + this.encoding + "' -- "
					+ "region Match '" + this.regionMatch + "'");
			
			this.buildStepVector(config);

		} catch (ConfigurationException ce) {
			throw new InitializationException(
					"Error in managing StringMatchCondition configuration", ce);
		}

	}
	
	private void buildStepVector(Configuration config) throws InitializationException {
		log.debug("Building Steps Vector");
		this.steps = new Vector<ConditionStep>();
		
		try {
			// Only child nodes whose type attribute is condition-step become steps. An empty
			// result counts as a configuration error, so init fails rather than leave a condition
			// with nothing to execute.
			Configuration [] stepsConf = config.getSubConfigurations("./*[@type='condition-step']");
			if( stepsConf.length == 0) {
				throw new ConfigurationException("Condition config doesn't contain any Step node");
			}
			Factory factory = new Factory(log);
			for (int i = 0; i < stepsConf.length; i++) {
				// Each created object must implement ConditionStep for this cast to succeed.
				ConditionStep step = (ConditionStep) factory.createObject(stepsConf[i]);
				this.steps.add(step);		
			}
		} catch(CreationException ce) {
			throw new InitializationException("Error in manage Step Configuration",ce);
		} catch (ConfigurationException ce) {
			throw new InitializationException("Error in Create ConditionStep",ce);
		}
	}

	public boolean isVerified(IoFilter.NextFilter nextFilter, IoSession session,
			Object message) throws MinaException{
		
		if( message == null ) {
			throw new MinaException("Received a null message");
		}
		
		log.debug("Verifiing condition '"+this.name+"' for input message: '"+message+"'. Instance Of ExistIoBufferWrapper: "
				+ (message instanceof ExistIoBufferWrapper) + "'");
			
		boolean isVerified = false;
		try {
			// A message of another type is only logged here; the cast below then throws, and the
			// catch block turns that into a MinaException.
			if( !(message instanceof ExistIoBufferWrapper)) {
				log.error("Received message is not instance of ExistIoBufferWrapper");
			}
			IoBuffer inBuffer = ((ExistIoBufferWrapper)message).getInnerBuffer();
			// Rewinds to the start so the comparison always covers the first bytes, whatever
			// position earlier reads left.
			inBuffer.position(0);
			//create the decoder
			Charset charset = Charset.forName(this.encoding);
	        CharsetDecoder decoder = charset.newDecoder();
	        
	        int newRegioMatch = this.regionMatch;
	        // The cap uses capacity, not limit; for example, region 8 with capacity 5 decodes 5
	        // bytes.
	        if( this.regionMatch > inBuffer.capacity() ) {
	        	log.error("Region match is greater than received buffer's capacity. Limit region match to: "+ inBuffer.capacity());
	        	newRegioMatch = inBuffer.capacity();
	        }
	        
	        String inputString = inBuffer.getString(newRegioMatch,decoder);
	        // Exact, case-sensitive equality: with region 5 and message "HELLO WORLD" the decoded
	        // "HELLO" matches "HELLO", but "hello" would not.
	        isVerified = inputString.equals(this.stringToMatch);
			
			log.debug("Received string region: '"+inputString+"' equals " + this.stringToMatch+" --> " + isVerified);
			
		} catch( Exception e ) {
			log.error("Error:",e);
			throw new MinaException("Error in verifying condition",e);			
		}
		
		return isVerified;
	}

	public void executeProtocol(IoFilter.NextFilter nextFilter, IoSession session,
			Object message) throws MinaException {
		log.debug("Executing Steps for condition: '"+this.name+"'");
		
		// Steps run one after another; an exception from one propagates at once, and the remaining
		// steps are skipped.
		for (int i = 0; i < steps.size(); i++) {
			steps.get(i).execute(nextFilter, session, message);
		}		
	}


}
