package it.reply.sytel.exist.statistics;

import javax.jms.Message;

/**
 * A reader takes statistics data from a source store and hands it to the writer of its target
 * store. 'init' loads the configuration and opens the source, 'readMessages' reads what the
 * source holds and 'handleMessage' stores one message read.
 */
public interface StatisticsReaderInterface {

  public void init() throws EBStatisticsException;

  public void readMessages();

  public void handleMessage(Message msg) throws EBStatisticsException;
}
