/*
 * Sends statistics records to a JMS queue as object messages. init loads the store settings and
 * opens a connection, session, queue and sender, which are kept in fields and reused by every
 * send. When a send fails, the store methods close those objects, open a fresh set and retry once;
 * a second failure is thrown as EBStatisticsException. So each store call either returns true or
 * ends with an exception.
 */
package it.reply.sytel.exist.statistics.plugin;

import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.statistics.EBStatisticsException;
import it.reply.sytel.exist.statistics.StatisticsData;
import it.reply.sytel.exist.statistics.StatisticsWriterInterface;

import java.util.HashSet;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.naming.InitialContext;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

public class JMSStatisticsWriter implements StatisticsWriterInterface {
  
  private static Logger logger = EAILogger.getLogger( JMSStatisticsWriter.class );
  private JMSConnectionParam jmsConnectionParam = new JMSConnectionParam();
  /**
   * Created together by startJMSConnection and released together by closeConnections. A store call
   * before init finds these fields still null.
   */
  private QueueConnection jmsConnection;
  private QueueSession qsession;
  private Queue queue;
  private QueueSender qsender;
  
  public void init(Node connections , String storeID) throws EBStatisticsException{
    logger.debug("JMSStatisticsWriter init");
    jmsConnectionParam.loadConfiguration(connections , storeID);
    startJMSConnection();
  }

  public boolean onLineStoreStatisticsData(StatisticsData statisticsData) throws EBStatisticsException{
    boolean storeFalg = false;
    logger.debug("JMS onLineStoreStatisticsData START");
    ObjectMessage statisticsMsg = null;
    try{
      // The whole record goes into one ObjectMessage, so the receiver gets a StatisticsData
      // object.
      statisticsMsg = qsession.createObjectMessage(statisticsData);
      qsender.send( statisticsMsg );
      storeFalg = true;
    }   
    catch( JMSException jmsException ){
      try{
        // Reconnects before the single retry: the old sender, session and connection are closed,
        // then a new set is opened from the stored configuration.
        closeConnections();
        startJMSConnection();
        statisticsMsg = qsession.createObjectMessage(statisticsData);
        qsender.send(statisticsMsg);
        storeFalg = true;
      }
      catch(JMSException jmsExc){
        logger.error("An error occurred during store into JMS Queue.",jmsExc);
        // Only the retry's failure is logged and reported; the first exception is dropped.
        throw new EBStatisticsException("EBSTATISTICS_JMSSTORE_ERROR",new String[][]{{"exception",jmsExc.getMessage()}});
      }
    }
    logger.debug("JMS onLineStoreStatisticsData STOP");
    return storeFalg;
  }
  
  public boolean batchStoreStatisticsData(HashSet statisticsDataSet) throws EBStatisticsException{
    boolean storeFalg = false;
    logger.debug("JMS batchStoreStatisticsData START");
    ObjectMessage statisticsSetMsg = null;
    try{
      // The whole set goes out as one message, so a successful batch call produces one queue
      // message however many records the set holds.
      statisticsSetMsg = qsession.createObjectMessage(statisticsDataSet);
      qsender.send(statisticsSetMsg);
      storeFalg = true;
    }
    catch(JMSException jmsException){
      try{
        closeConnections();
        startJMSConnection();
        statisticsSetMsg = qsession.createObjectMessage(statisticsDataSet);
        qsender.send(statisticsSetMsg);
        storeFalg = true;
      }
      catch(JMSException jmsExc){
        logger.error("An error occurred during writing into JMS Store.",jmsExc);
        throw new EBStatisticsException("EBSTATISTICS_JMSSTORE_ERROR",new String[][]{{"exception",jmsExc.getMessage()}});
      }
    }
    logger.debug("JMS batchStoreStatisticsData STOP");
    return storeFalg;
  }
  
  public void startJMSConnection()throws EBStatisticsException{
    // Order matters: the session needs the connection, and the sender needs the connection, the
    // session and the queue. The naming context serves the two lookups and is closed last.
    InitialContext context = jmsConnectionParam.getInitialContext();
    jmsConnection = jmsConnectionParam.createJMSConnection( context );
    qsession = jmsConnectionParam.createQsession( jmsConnection );
    queue = jmsConnectionParam.createQueue( context );
    qsender = jmsConnectionParam.getSender( jmsConnection , qsession , queue );
    jmsConnectionParam.closeContext(context);
    
    context = null;   
  }
  
  /**
   * Closes in reverse order of creation. If any close throws, the remaining closes still run, the
   * error is only logged and the fields keep their old references.
   */
  public void closeConnections(){
    try{
      try{
        qsender.close();
      }
      finally{
        try{
          qsession.close();
        }
        finally{
          jmsConnection.close();
        }
      }
      qsender = null;
      qsession = null;
      jmsConnection = null;
    }
    catch( JMSException jmsException ){
      logger.error("The close command of the jms connection (for the ExistBUS statistics) failed.",jmsException);
    }
  }
}
