/*
 * Implements the statistics writer contract without storing anything. init only logs at debug
 * level, and both store methods log a warning and return true for any input, including a null
 * record or an empty set, so the statistics flow can run with no real store behind it.
 */
package it.reply.sytel.exist.statistics.plugin;

import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.statistics.EBStatisticsException;
import it.reply.sytel.exist.statistics.StatisticsData;
import it.reply.sytel.exist.statistics.StatisticsWriterInterface;

import java.util.HashSet;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

public class DUMMYStatisticsWriter implements StatisticsWriterInterface{

  private static Logger logger = EAILogger.getLogger(DUMMYStatisticsWriter.class);
  
  public void init(Node connections , String storeID) throws EBStatisticsException{ 
    logger.debug("DUMMYStatisticsWriter init");
  }
  
  public boolean onLineStoreStatisticsData(StatisticsData statisticsData) throws EBStatisticsException{
    logger.warn("DUMMY onLineStoreStatisticsData");
    return true;
  }
  
  public boolean batchStoreStatisticsData(HashSet statisticsDataSet) throws EBStatisticsException{
    logger.warn("DUMMY batchStoreStatisticsData");
    return true;
  }
}
