/*
 * Holds the JMS settings of one statistics store and builds from them the JMS objects a writer
 * needs. loadConfiguration reads the store's element, the base settings, and the factory and queue
 * names. The writer then calls createJMSConnection, createQsession, createQueue and getSender or
 * getReceiver in that order, passing the connection and session from earlier calls into later
 * ones. Each JMS or naming failure is logged and rethrown as an EBStatisticsException with its own
 * error code and the cause message.
 */
package it.reply.sytel.exist.statistics.plugin;

import it.reply.sytel.exist.configuration.XMLConfig;
import it.reply.sytel.exist.configuration.XMLConfigException;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.statistics.ConnectionParam;
import it.reply.sytel.exist.statistics.EBStatisticsException;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

public class JMSConnectionParam extends ConnectionParam {

  /**
   * JNDI names of the queue and of the queue connection factory. Both stay empty until
   * loadConfiguration reads them from the queue_name and jms_factory attributes.
   */
  private String queueName = "";
  private String jmsFactory = "";
  private static Logger logger = EAILogger.getLogger( JMSConnectionParam.class );
  
  public final void loadConfiguration(Node connections, String storeID)
                  throws EBStatisticsException {
    try {
      // Selects the element, at any depth, whose store_id attribute equals storeID.
      Node detail = XMLConfig.getNode( connections, "//*[@store_id='" + storeID+"']"); 

      super.loadConfiguration(detail);
      jmsFactory = XMLConfig.get(detail,"@jms_factory");
      queueName = XMLConfig.get(detail,"@queue_name");
 
    } catch (XMLConfigException xmlConfigException) {
      logger.error("Error reading statistics configuration file for " +
                 "STORE_ID = " + storeID, xmlConfigException);
      throw new EBStatisticsException("EBSTATISTICS_CONFIG_ERROR",new String[][]{{"cause","for STORE_ID = " + storeID},{"exception",xmlConfigException.getMessage()}});
    }
  }
  
  public QueueConnection createJMSConnection( InitialContext context )
                         throws EBStatisticsException {
    logger.debug("JMSConnectionParam class START");
    try{
      // The factory is looked up under the configured name and cast, then used to open a new queue
      // connection, so each call opens another connection.
      QueueConnectionFactory qconFactory = ( QueueConnectionFactory ) context.lookup( jmsFactory );
      return qconFactory.createQueueConnection();
    }
     catch( NamingException namingExc ) {
      logger.error("An error occurred during the lookup of queue connection Factory.",namingExc);
      throw new EBStatisticsException("EBSTATISTICS_LOOKUP_QUEUE_CONNECTION_ERROR",
                                      new String[][]{{"exception",namingExc.getMessage()}});
    }
    catch( JMSException jmsException ){
      logger.error("An error occurred creating jms connection.", jmsException);
      throw new EBStatisticsException("EBSTATISTICS_JMS_CREATE_ERROR",
                                      new String[][]{{"exception",jmsException.getMessage()}});
    }
  }
 
  public QueueSession createQsession( QueueConnection qcon )
                      throws EBStatisticsException{
    try {
      // Non-transacted session with automatic acknowledgement, so sends take effect without a
      // commit.
      return qcon.createQueueSession( false , QueueSession.AUTO_ACKNOWLEDGE);
    }
    catch( JMSException jmsException ){
      logger.error("An error occurred at the jms session.", jmsException);
      throw new EBStatisticsException("EBSTATISTICS_JMS_CREATE_ERROR",
                                      new String[][]{{"exception",jmsException.getMessage()}});
    }
  }
  
  public Queue createQueue(InitialContext context)
               throws EBStatisticsException{
    try {
      // The queue is found by its configured JNDI name in the caller's context, which can be the
      // same context used for the factory.
      return ( Queue ) context.lookup( queueName );
    }
    catch(NamingException namingExc ){
      logger.error("An error occurred at the lookup of JMS Queue.", namingExc);
      throw new EBStatisticsException("EBSTATISTICS_LOOKUP_QUEUE_ERROR",
                                      new String[][]{{"exception",namingExc.getMessage()}});
    }
  }
  
  public QueueSender getSender( QueueConnection qConnection , QueueSession qSession , Queue queue )
                     throws EBStatisticsException {
    try{
      QueueSender qsender = qSession.createSender( queue );
      // The connection is started only after the sender exists, and getReceiver does the same, so
      // either can be the last setup call.
      qConnection.start();
      return qsender;
    }
    catch( JMSException jmsException ){
      logger.error("An error occurred during creating the JMS Queue Sender.", jmsException);
      throw new EBStatisticsException("EBSTATISTICS_JMS_QUEUESENDER_CREATE_ERROR" ,
                                      new String[][]{{"exception",jmsException.getMessage()}});
    }
  }
    
  public QueueReceiver getReceiver( QueueConnection qConnection , QueueSession qSession , Queue queue )
                       throws EBStatisticsException {
    try{
      // Receiver counterpart of getSender, with the same connection start and error wrapping but
      // its own error code.
      QueueReceiver qreceiver = qSession.createReceiver( queue );
      qConnection.start();
      return qreceiver;
    }
    catch( JMSException jmsException ){
      logger.error("An error occurred during creating the JMS Queue Receiver.", jmsException);
      throw new EBStatisticsException("EBSTATISTICS_JMS_QUEUERECEIVER_CREATE_ERROR" ,
                                      new String[][]{{"exception",jmsException.getMessage()}});
    }
  }
}
