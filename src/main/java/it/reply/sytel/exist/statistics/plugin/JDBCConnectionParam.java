/*
 * Holds the JDBC settings of one statistics store. loadConfiguration picks the store's element out
 * of the connections node, lets the base class read its shared settings from it, then reads the
 * data source name. lookup later resolves that name through a naming context, so loadConfiguration
 * must run first or lookup uses the empty default name.
 */
package it.reply.sytel.exist.statistics.plugin;

import it.reply.sytel.exist.configuration.XMLConfig;
import it.reply.sytel.exist.configuration.XMLConfigException;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.statistics.ConnectionParam;
import it.reply.sytel.exist.statistics.EBStatisticsException;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

public class JDBCConnectionParam extends ConnectionParam {

  public String dataSource = "";
  private static Logger logger = EAILogger.getLogger( JDBCConnectionParam.class );
  
  public DataSource lookup( Context context ) throws EBStatisticsException {
    try {
      return ( DataSource ) context.lookup( dataSource );
    }
     catch (NamingException namingExc) {
      logger.error("An error occurred during the lookup of data source = " + dataSource,namingExc);
      // A naming failure is logged and rethrown as EBSTATISTICS_LOOKUP_DATASOURCE_ERROR, carrying
      // the data source name and the cause message as parameters.
      throw new EBStatisticsException("EBSTATISTICS_LOOKUP_DATASOURCE_ERROR",new String[][]{{"source",dataSource},{"exception",namingExc.getMessage()}});
    }
  }

  public final void loadConfiguration(Node connections, String storeID)
                  throws EBStatisticsException {
    try {
      // The leading // matches an element at any depth whose store_id attribute equals storeID,
      // e.g. store_id='DB1' for storeID "DB1".
      Node detail = XMLConfig.getNode( connections, "//*[@store_id='" + storeID+"']"); 

      super.loadConfiguration(detail);
      dataSource = XMLConfig.get(detail,"@data_source");
 
    } catch (XMLConfigException xmlConfigException) {
      logger.error("Error reading statistics configuration file for " +
                 "STORE_ID = " + storeID, xmlConfigException);
      throw new EBStatisticsException("EBSTATISTICS_CONFIG_ERROR",new String[][]{{"cause","for STORE_ID = " + storeID},{"exception",xmlConfigException.getMessage()}});
    }
  }
}
