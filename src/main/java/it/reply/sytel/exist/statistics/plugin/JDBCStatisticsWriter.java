/*
 * Writes statistics records as rows of the SERVICE_INFORMATIONS table through a JDBC data source.
 * init resolves the data source once from the store configuration. Each store call then takes its
 * own connection, builds an insert of twelve fixed columns plus one per extended field, binds the
 * record's values in that order, and frees the statement and connection in a finally block. The
 * online method inserts one row, and the batch method sends every record of the set in one JDBC
 * batch. init must run before any store call, since dataSource is null until then.
 */
package it.reply.sytel.exist.statistics.plugin;

import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.statistics.EBStatisticsException;
import it.reply.sytel.exist.statistics.StatisticsData;
import it.reply.sytel.exist.statistics.StatisticsWriterInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

public class JDBCStatisticsWriter implements StatisticsWriterInterface{
  private static Logger logger = EAILogger.getLogger(JDBCStatisticsWriter.class);
  
  private JDBCConnectionParam jdbcConnectionParam = new JDBCConnectionParam();
  /**
   * Resolved once in init and shared by every store call, each of which borrows a fresh connection
   * from it.
   */
  private DataSource dataSource = null;
  
  public void init(Node connections , String storeID) throws EBStatisticsException{
    logger.debug("JDBCStatisticsWriter init");
    jdbcConnectionParam.loadConfiguration(connections , storeID);
    InitialContext context = jdbcConnectionParam.getInitialContext();

    dataSource = jdbcConnectionParam.lookup(context);
    // The naming context is needed only for the lookup, so it is closed straight after.
    jdbcConnectionParam.closeContext(context);
    
    context = null;
  }

	/**
	 * Saves the information of a single StatisticsData into the SERVICE_INFORMATIONS table and returns "true"
	 * if a line was inserted. In case of errors, throws an <code>EBStatisticsException</code>.
	 */
  public boolean onLineStoreStatisticsData(StatisticsData statisticsData) throws EBStatisticsException{
    boolean insertFlag = false;
    Connection dbConnection = null;
    PreparedStatement insertOnLineStatement = null;
    try{
      dbConnection = dataSource.getConnection();
      logger.debug("JDBCStatisticsWriter connection = "+dbConnection);
      insertOnLineStatement = prepareStatement(dbConnection,statisticsData.getExtendedFieldsMap());
      setStatementValues(insertOnLineStatement, statisticsData);
			
      // executeUpdate returns the row count, so success means at least one row was inserted. Zero
      // rows is logged, and false is returned rather than thrown.
      if(insertOnLineStatement.executeUpdate() > 0){
        insertFlag = true;
        logger.debug("Insert into the EXISTBUS_STATISTICS_DATA.");
      } else {
        logger.error("Insert into the EXISTBUS_STATISTICS_DATA table failed. No line inserted.");
      }
    } catch(java.sql.SQLException sqlException){
      logger.error("Error during insert in STATISTICS_DATA into DB", sqlException);
      // SQL failures are logged and rethrown as EBSTATISTICS_DBSTORE_ERROR, while the finally
      // block still releases the statement and connection.
      throw new EBStatisticsException("EBSTATISTICS_DBSTORE_ERROR", new String[][]{{"exception", sqlException.getMessage()}});
    } finally {
      freeResources(dbConnection, insertOnLineStatement);
    }		
		return insertFlag;
  }
  
  /**
   * Saves the information of the batch into the SERVICE_INFORMATIONS table and returns "true".
   * In case of errors, throws an <code>EBStatisticsException</code>. In this case, at each invocation
   * of the method, a set of StatisticsData objects is used.
   */
  public boolean batchStoreStatisticsData(HashSet statisticsDataSet) throws EBStatisticsException{
    boolean insertFlag = false;
    PreparedStatement insertBatchStatement = null;
		Connection dbConnection = null;
		try {
      dbConnection = dataSource.getConnection();
      logger.debug("JDBCStatisticsWriter connection = " + dbConnection);
			int numElement = statisticsDataSet.size();
			StatisticsData statisticsData = null;
      Iterator iteratorStatisticsData = statisticsDataSet.iterator();
      while( iteratorStatisticsData.hasNext() ) {
        statisticsData = ( StatisticsData ) iteratorStatisticsData.next();
        if( insertBatchStatement == null ) // one statement for the whole batch: the set shares its extended keys
          insertBatchStatement = prepareStatement(dbConnection,statisticsData.getExtendedFieldsMap());
        setStatementValues(insertBatchStatement, statisticsData);
	      insertBatchStatement.addBatch();
      }
			// An empty set never prepares a statement, so an empty result array is used. Then
			// result and numElement are both 0, and the method returns true.
			int[] resultInsert = ( insertBatchStatement == null ) ? new int[0] : insertBatchStatement.executeBatch();
      int count = 0; 
      int result = 0;
      for( ; count < resultInsert.length; count ++ ) {
        // Any count other than EXECUTE_FAILED, including SUCCESS_NO_INFO, counts as a success.
        // Example: 3 records with results {1, SUCCESS_NO_INFO, EXECUTE_FAILED} give result 2,
        // which is below 3, so false is returned.
        if( resultInsert[count] != Statement.EXECUTE_FAILED ) {
		      result ++;
	  	  }
      }
      if( result < numElement ) {
	      logger.error("Insert into the EXISTBUS_STATISTICS_DATA table failed. No line inserted.");
      } else {
        logger.debug("Insert into the EXISTBUS_STATISTICS_DATA.");
			  insertFlag = true;
      }
    } catch(java.sql.SQLException sqlException){
      logger.error("Error during insert in STATISTICS_DATA into DB", sqlException);
      throw new EBStatisticsException("EBSTATISTICS_DBSTORE_ERROR", new String[][]{{"exception", sqlException.getMessage()}});
    } finally {
      freeResources(dbConnection, insertBatchStatement);
    }		
    return insertFlag;
  }

  private PreparedStatement prepareStatement( Connection dbConnection , LinkedHashMap extendedFieldsMap )
                        throws SQLException {
    // Auto-commit makes each executed insert or batch take effect without an explicit commit, and
    // neither store method issues one.
    dbConnection.setAutoCommit(true);
    return dbConnection.prepareStatement( getInsertString( extendedFieldsMap ) );
  }
  
  /**
   * The statement is closed before the connection, each in its own try, so a failure closing one
   * is only logged and does not skip the other. The connection is closed only if it is not already
   * closed.
   */
  private void freeResources( Connection conn, Statement stmt ){
    try{
      if(stmt != null){
        stmt.close();
      }
    }catch (SQLException se){
      logger.error("Error closing the statement.", se);
    }
    try{
      if( (conn != null) && (conn.isClosed() != true  )){
        conn.close();
      }
    }catch ( SQLException se ) {
      logger.error("Error closing the connection." , se);
    }
  }

  /**
   * Builds twelve fixed columns with twelve placeholders, then one column and one placeholder per
   * extended key in the map's iteration order. Example: keys CHANNEL and USER_ID give 14 columns
   * ending in PROCESS_TIME,CHANNEL,USER_ID and 14 placeholders.
   */
  private String getInsertString( LinkedHashMap extendedFieldsMap ) {
    StringBuffer insertColumns = new StringBuffer("Insert into SERVICE_INFORMATIONS(" +
												  "SYSTEM," +
												  "SERVICE," +
												  "TID," +
												  "START_TIME," +
												  "STOP_TIME," );
    insertColumns.append("START_DATE," +
												  "STOP_DATE," +
												  "STATE," +
												  "ERROR_CODE," +
												  "PACKAGE_NAME," +
												  "PROCESS_NAME,"+
												  "PROCESS_TIME");
    StringBuffer insertValues = new StringBuffer("values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?");
    Iterator i = extendedFieldsMap.keySet().iterator();
    while( i.hasNext() ) {
      String columnName = ( String ) i.next();
			insertColumns.append(",").append(columnName);
			insertValues.append(", ?");
		}

    StringBuffer insert =  new StringBuffer();
    insert.append(insertColumns).append(") ").append(insertValues).append(")");

    String statement = insert.toString();
    logger.debug("Statement: " + statement);
    return statement;
  }

  /**
   * Binds positions 1 to 12 in the order of the fixed columns, then extended values from 13 on.
   * The map here must therefore have the same keys, in the same order, as the map used to build
   * the statement.
   */
  private void setStatementValues(PreparedStatement pstm, StatisticsData statisticsData)
                                throws SQLException {
    String tid = statisticsData.getTID().toString();
    long startTime = statisticsData.getStartTime();
    Timestamp startTimestamp = new Timestamp( startTime );
    long stopTime = statisticsData.getStopTime();
    int status = statisticsData.getServiceStatus();
    LinkedHashMap extendedFieldsMap = statisticsData.getExtendedFieldsMap();

		pstm.setString(1, statisticsData.getSystemName());
		pstm.setString(2, statisticsData.getServiceName());
		pstm.setString(3, tid);
		// Start and stop times are stored twice, as raw millisecond numbers and as timestamps
		// built from the same values.
		pstm.setLong(4, startTime);
		pstm.setLong(5, stopTime);
		pstm.setTimestamp(6, startTimestamp);
		pstm.setTimestamp(7, new Timestamp( stopTime ));
		// A status of -1 leaves both STATE and ERROR_CODE as SQL NULL; any other status writes
		// both.
		if(status == -1) {
		  pstm.setNull(8, Types.INTEGER);
		  pstm.setNull(9, Types.INTEGER);
		}else{
		  pstm.setInt(8, statisticsData.getServiceStatus());
		  pstm.setInt(9, statisticsData.getErrorCode());
		}
		pstm.setString(10, statisticsData.getPackageName());
		pstm.setString(11, statisticsData.getProcessName());
    pstm.setLong(12, statisticsData.getProcessTime());

    int count = 13;
    Iterator i = extendedFieldsMap.keySet().iterator();
    while( i.hasNext() ) {
      String key = ( String ) i.next();
      String value = ( String ) extendedFieldsMap.get(key);
      // Null extended values are bound as VARCHAR NULL. Both branches advance count by one, so
      // positions stay aligned with the placeholders.
      if( value != null ) {
        logger.debug("Value: (" + value + ") at " + count);
        pstm.setString(count ++, value);
      } else {
        logger.debug("Value: null at " + count);
        pstm.setNull(count ++, Types.VARCHAR);
      }
    }
  }
}
