package it.reply.sytel.exist.connector.mdb;

import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.j2ee.jms.formatter.JMSFormatter;
import it.reply.sytel.exist.j2ee.jms.formatter.JMSFormatterException;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.log.EBDataMDC;
import it.reply.sytel.exist.log.NMDC;

import java.util.HashMap;

import javax.ejb.EJBException;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.transaction.Status;
import javax.transaction.SystemException;

import org.apache.log4j.Logger;

/**
 * A collection of boiler plated and platform specific code to help create a Message Driven
 * Bean.
 */
public abstract class EXistMDB implements MessageDrivenBean, MessageListener {
	
	private static Logger logger = EAILogger.getLogger(EXistMDB.class);
	
	private String serverName;
	
	private MessageDrivenContext messageDrivenContext;
	
	private JMSFormatter defaultJMSFormatter = null;
	
	protected abstract void onMessage(EBData ebData);
	
	protected void setEBMessageDrivenContext(MessageDrivenContext messageDrivenContext) {
	}
	
	/**
	 * Returns the name of the implementing class. It is used for
	 * the logging messages. The implementing class should override this for better logging.<br>
	 * The default implementation returns an empty string.
	 */
	protected String getServerName() {
		return "";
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
	 * Final, so subclasses hook in only through setEBMessageDrivenContext. The default formatter
	 * is built before that hook and before getServerName, so if it cannot be built, context setup
	 * fails with EJBException.
	 */
	public final void setMessageDrivenContext(MessageDrivenContext aMessageDrivenContext) throws EJBException {
		messageDrivenContext = aMessageDrivenContext;
		HashMap params = new HashMap();
		params.put("class","it.reply.sytel.exist.j2ee.jms.formatter.JMSObjectMsgFormatter");
		
		try {
			defaultJMSFormatter = JMSFormatter.getFormatter(params,logger);
		} catch (Exception exc) {
			throw new EJBException("Cannot create the default JMSFormatter",exc);
		}
		setEBMessageDrivenContext(aMessageDrivenContext);
		// Read once and cached here. Overriding getServerName only affects messages delivered
		// after the context is set.
		serverName = getServerName();
	}
	
	protected final MessageDrivenContext getMessageDrivenContext() {
		return messageDrivenContext;
	}
	
	/**
	 * This method implements the onMessage method of the MDB implementation.
	 * This method doesn't have to be overridden by the implementing class.
	 * 
	 * It checks the format of the incoming JMS message, and converts it to the 
	 * matching EBData format.<br>
	 * 
	 *  If an incoming message happens to be in a 
	 * non-manageable format, the method will call the method onException(Message,Exception).
	 * 
	 * @param message the incoming JMS message.
	 */
	public void onMessage(Message message) {
		// Push and clear give each message a fresh diagnostic context. The pop in finally restores
		// the previous context on every return path, including early ones.
		NMDC.push();
		NMDC.clear();
		NMDC.setServer(serverName);

		int statusTransaction = Status.STATUS_ACTIVE;
		try {
			try {
				// An IllegalStateException from getUserTransaction is treated as running without a
				// user transaction, so no rollback is ever requested on this path.
				statusTransaction = messageDrivenContext.getUserTransaction().getStatus();
			} catch (IllegalStateException ise) {
				statusTransaction = Status.STATUS_NO_TRANSACTION;
			} catch (SystemException se) {
				logger.error("Problems with transactions: "+se);
				onException(message,se);
				try {
					// A failure to mark rollback is ignored; the message is still dropped after
					// onException.
					messageDrivenContext.setRollbackOnly();
				} catch (Throwable e) {
				}
				return;
			}
			
			boolean inTransaction = statusTransaction != Status.STATUS_NO_TRANSACTION;
			
			EBData ebData=null;
			try {
				JMSFormatter formatter = JMSFormatter.getFormatterByType(message,defaultJMSFormatter);
				logger.debug("Using JMSFormatter: "+formatter.getTypeProperty());
				ebData = formatter.messageToEBData(message,null);
				
				EBDataMDC.put(ebData);
				
			} catch (JMSFormatterException jmsffe) {
				// Format errors return without marking rollback, unlike the JMS and generic errors
				// below, so the message is consumed even inside a transaction.
				logger.error("Message discarded due unmanegeable message format",jmsffe);
				onException(message,jmsffe);
				return;
			} catch (JMSException jmse) {
				logger.error("A JMS error occurs: "+jmse);
				onException(message,jmse);
				
				if (inTransaction) {
					logger.error("Rolling back the transaction...");
					messageDrivenContext.setRollbackOnly();
					logger.error("Transaction rolled back.");
				}
				
				return;
			} catch (Exception exc) {
				logger.error("A generic error occurs: "+exc);
				onException(message,exc);
				
				if (inTransaction) {
					logger.error("Rolling back the transaction...");
					messageDrivenContext.setRollbackOnly();
					logger.error("Transaction rolled back.");
				}
				
				return;
			}
			
			onMessage(ebData);
			// Only logged. A rollback-only mark set by the subclass is left for the container to
			// act on.
			if (inTransaction && messageDrivenContext.getRollbackOnly())
				logger.warn("Transaction was rolled back by the method onMessage(EBData)");
			
		} finally {
			NMDC.pop();
		}

	}

}
