package it.reply.sytel.exist.statistics;

import java.util.HashSet;

import org.w3c.dom.Node;

/**
 * The StatisticsWriterInterface interface is the interface to implements when
 * it's necessary to add a new Writer for statistic data.
 * After the instantiation of two subclass must call 'init' with two parameters,
 * an xml node and a string. These parameters represent the store properties that
 * that are used from the Writer.
 * The 'onLineStoreStatisticsData' method save into the store a single instance
 * and is called every time a new tid was read in the 'onLine' mode.
 * The 'batchStoreStatisticsData' method save into the store a set of StatisticsData objects
 * and is called when a write citeria is respected in the 'batch' mode.
 */
public interface StatisticsWriterInterface {
  
  /**
   * Loads the configurations necessary to connect to the specific store.
   * @param connections the Node representing the connection string of the 
   * respective store.
   * @param storeID the identifier of the specific store.
   * @throws EBStatisticsException in case of error.
   */
  public void init(Node connections , String storeID) throws EBStatisticsException;
  
  /**
   * The method that is called when a new message has come into the sistem and
   * must be saved according to the 'onLine' mode.
   * @param statisticsData is the StatisticsData instance to be saved.
   * @return boolean flag that indicate the success of the operation.
   * @throws EBStatisticsException in case of error.
   */
  public boolean onLineStoreStatisticsData(StatisticsData statisticsData) throws EBStatisticsException;
  
  /**
   * The method that is called when saved a set of StatisticsData instances,
   * according to the 'batch' mode.
   * @param statisticsDataSet is the HashSet containing the StatisticsData set.
   * @return boolean flag that indicate the success of the operation.
   * @throws EBStatisticsException in case of error.
   */
  public boolean batchStoreStatisticsData(HashSet statisticsDataSet) throws EBStatisticsException;
}
