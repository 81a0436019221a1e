package it.reply.sytel.exist.connector.mdb;

import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.j2ee.jms.formatter.JMSFormatter;
import it.reply.sytel.exist.j2ee.jms.formatter.JMSFormatterException;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.log.EBDataMDC;
import it.reply.sytel.exist.log.NMDC;

import java.util.HashMap;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.log4j.Logger;

/**
 * A collection of boiler plated and platform specific code to help create a MessageListener.
 */
public abstract class EXistMessageListener implements MessageListener {
	
	private static Logger logger = EAILogger.getLogger(EXistMessageListener.class);
	private String listenerName;
	
	private JMSFormatter defaultJMSFormatter = null;
	
	private Message currentMessage;
	
	protected abstract void onMessage(EBData ebData);
	
	
	
	/**
	 * init runs before the name is assigned, so a formatter failure is thrown straight out of the
	 * constructor.
	 */
	public EXistMessageListener() throws Exception {
		this.init();
		// An empty name is what NMDC.setServer receives for unnamed listeners.
		listenerName = "";
	}
	
	/**
	 * Creates the MessageListener, setting the name.
	 * @param aListenerName
	 * @throws Exception
	 */
	public EXistMessageListener(String aListenerName) throws Exception {
		this.init();
		listenerName = aListenerName;
	}
	
	private void init() throws Exception {
		HashMap params = new HashMap();
		params.put("class","it.reply.sytel.exist.j2ee.jms.formatter.JMSObjectMsgFormatter");
		
		defaultJMSFormatter = JMSFormatter.getFormatter(params,logger);
	}
	
	
	/**
	 * A callback method in case of exception, so that exceptions can be trapped and possibly handled.
	 * 
	 * @param message the message that originated the exception.
	 * @param exc the exception. 
	 */
	protected void onException(Message message, Exception exc) {
		
	}
	
	/**
	 * Sends the acknowledge on the incoming JMS message.
	 * This method should be invoked only in special cases.
	 * When possibile, it is better to let the underlying infrastructure send it
	 * when appropriate. This will give the possibility to send the acknowledge
	 * the message with the right semantic (for example, a session.acknowledge)
	 * or to rollback the received message in case of error (for example, within
	 * a transaction).
	 * 
	 * @throws JMSException this is a wrapper to the native JMS exception that
	 * will be thrown if an error occurs with the JMS infrastructure.
	 */
	protected final void acknowledge() throws JMSException {
		// Acts on the message most recently passed to onMessage; currentMessage is null before the
		// first message. The field is shared, so concurrent deliveries to one instance overwrite
		// it.
		this.currentMessage.acknowledge();
	}
	
	/**
	 * This method implements the onMessage method of the MessageListener interface.
	 * It cannot be overridden by the implementing class.
	 * 
	 * It checks the format of the incoming JMS message, and converts it to the 
	 * matching EBData format.<br>
	 * 
	 *  If an incoming message happens to be in a 
	 * non-manageable format, the method will call the method onException(Message,Exception).
	 * 
	 * @param message the incoming JMS message.
	 */
	public final void onMessage(Message message) {
		// Stored first so that acknowledge() works from inside onMessage(EBData).
		this.currentMessage = message;
		NMDC.push();
		NMDC.clear();
		NMDC.setServer(this.listenerName);

		EBData ebData = null;
		try {
			try {
				JMSFormatter formatter = JMSFormatter.getFormatterByType(message,defaultJMSFormatter);
				logger.debug("Using JMSFormatter: "+formatter.getTypeProperty());
				ebData = formatter.messageToEBData(message,null);
				
				EBDataMDC.put(ebData);

			} catch (JMSFormatterException jmsffe) {
				// There is no transaction handling here. Every conversion failure only logs, calls
				// onException and returns, leaving acknowledgement to the session.
				logger.error("Message discarded due unmanegeable message format",jmsffe);
				this.onException(message,jmsffe);
				return;
			} catch (JMSException jmse) {
				logger.error("A JMS error occurs: "+jmse);
				this.onException(message,jmse);
				
				return;
			} catch (Exception exc) {
				logger.error("A generic error occurs: "+exc);
				this.onException(message,exc);
				
				return;
			}
			
			// Exceptions from the subclass propagate to the caller after the pop in finally.
			this.onMessage(ebData);
		} finally {
			NMDC.pop();
		}

	}

}
