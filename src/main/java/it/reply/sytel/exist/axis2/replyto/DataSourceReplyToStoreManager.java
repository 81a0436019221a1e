/*
 * Stores, looks up and retires rows in a database table that map a correlation ID to a reply-to
 * address, reaching the table through a DataSource found by JNDI name. init reads the
 * configuration and builds every SQL string once, so it must run before putToStore, getFromStore,
 * removeFromStore or test. Each of those methods opens its own InitialContext, connection and
 * statement and releases them before returning, so no connection is kept between calls. Database
 * and lookup failures come back as ReplyToProtocolException, or as InitializationException from
 * test.
 */
package it.reply.sytel.exist.axis2.replyto;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.log.EAILogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Implementation of a ReplyToStoreManager using a database table to store correlation information.
 * The table should have a predefined layout, but table name and other characteristics can be customized.
 * 
 * @see ReplyToStoreManager
 * @see it.reply.sytel.exist.axis2.out.EndPointReplyToStoreManager
 * 
 */
public class DataSourceReplyToStoreManager implements ReplyToStoreManager {
		
	private static final String DEFAULT_TABLE_NAME = "TAB_CORRELATION";
	
	private static final String DEL_MODE_DELETE = "DELETE";
	
    private static Logger logger = EAILogger.getLogger(DataSourceReplyToStoreManager.class);

    private String jndiName = "";
    private String tableName = DEFAULT_TABLE_NAME;
    
    private boolean testOnInit = false;
    
    private String testString = null;
    private String insertString = null;
    private String selectString = null;
    private String deleteString = null;
    
	public void init(Configuration config) throws InitializationException {
		try {
			jndiName = config.get("@dataSource-jndi-name");
			tableName = config.get("@table-name", DEFAULT_TABLE_NAME);
			String deleteMode = config.get("@delete-mode", DEL_MODE_DELETE);
			testOnInit = config.getBoolean("@test-on-init", false);
			
			// Counting each expected column makes the query fail if the table or any of its seven
			// columns is missing, which lets test check the layout without reading rows.
			testString = "select count (CORRELATION_ID), count (REPLY_TO_ADDRESS), count (SYSTEM), count (SERVICE), count (TID), count (INSERT_DATE), count (COMPLETE_DATE) from " + tableName;
			
			// INSERT_DATE comes from the database clock, and COMPLETE_DATE is left unset so the
			// UPDATE delete mode can stamp it later.
			insertString = "insert into " + tableName + " " +
			"(CORRELATION_ID, REPLY_TO_ADDRESS, SYSTEM, SERVICE, TID, INSERT_DATE) "+
			"values (?, ?, ?, ?, ?, CURRENT_TIMESTAMP)";
			
			selectString = "SELECT REPLY_TO_ADDRESS FROM "+tableName+" where CORRELATION_ID = ?";
					
			if (deleteMode.equals(DEL_MODE_DELETE)) {
				deleteString = "DELETE FROM "+tableName+" where CORRELATION_ID = ?";
			}
			else {
				// Soft delete: the row stays and still matches selectString, which has no
				// COMPLETE_DATE filter, so getFromStore keeps finding the ID after
				// removeFromStore.
				deleteString =  "UPDATE "+tableName+
								" SET COMPLETE_DATE = CURRENT_TIMESTAMP"+
								" where CORRELATION_ID = ?";
			}
			
			// Runs only when @test-on-init is true; its InitializationException passes straight
			// out, since the catch below handles only ConfigurationException.
			if (testOnInit) test();
		}
		catch (ConfigurationException exc) {
			throw new InitializationException("Error initializing DataSourceReplyToStoreManager", exc);
		}
	}
	
	// checks that the dataSource is reachable and the table has the expected columns
	public void test() throws InitializationException {

		InitialContext ic = null;
		DataSource ds = null;
			
		Connection conn = null;
		PreparedStatement stmt = null;
		
		try {
			ic = new InitialContext();

			ds = (DataSource) ic.lookup(this.jndiName);
			conn = ds.getConnection();
			
			if (stmt == null) stmt = conn.prepareStatement(this.testString);
		
			stmt.execute();	
	
		}
		catch (Exception exc) {
			throw new InitializationException("Test failed for dataSource "+this.jndiName+" and table "+this.tableName, exc);
		}
		finally {
			try {
				if (stmt != null) stmt.close();
			}
			catch (Exception exc) {
				logger.warn("Error closing Statement", exc);
			}
			
			if (conn != null) try { conn.close(); } catch (SQLException exc) { logger.warn("Error closing InitialContext", exc); }
			if (ic != null) try { ic.close(); } catch (NamingException exc) { logger.warn("Error closing InitialContext", exc); }
		}
    }
	
	/**
	 * @param replyToInfo {@link ReplyToInfo} object containing the route and correlation information to be stored.
	 * @param eb {@link EBData} object, containing request-response kind of information: system, service, tid.  
	 * 
	 */
    public void putToStore(ReplyToInfo replyToInfo, EBData eb) throws ReplyToProtocolException {
    	
		InitialContext ic = null;
		DataSource ds = null;
			
		Connection conn = null;
		PreparedStatement stmt = null;
		
		try {
			ic = new InitialContext();

			ds = (DataSource) ic.lookup(this.jndiName);
			conn = ds.getConnection();
			
			stmt = conn.prepareStatement(this.insertString);
		
			// Parameter order must match the column list in insertString: correlation ID, reply
			// address, system, service, TID.
			stmt.setString(1, replyToInfo.getCorrelationId());
			stmt.setString(2, replyToInfo.getEndPointReference());
			
			stmt.setString(3, eb.getSystem());
			stmt.setString(4, eb.getService());
			// A null TID makes toString throw; like any failure here it is wrapped in
			// ReplyToProtocolException.
			stmt.setString(5, eb.getTID().toString());
			
			stmt.executeUpdate();	
	
		}
		catch (Exception exc) {
			throw new ReplyToProtocolException("Error storing replyTo info", exc);
		}
		finally {
			closeAll(ic, conn, stmt, null);
		}
    }
    
    public ReplyToInfo getFromStore(String id) throws ReplyToProtocolException {

		InitialContext ic = null;
		DataSource ds = null;
			
		Connection conn = null;
		PreparedStatement stmt = null;
		
		ReplyToInfo replyToInfo = null;
		
		ResultSet rs = null;
		
		try {
			ic = new InitialContext();

			ds = (DataSource) ic.lookup(this.jndiName);
			conn = ds.getConnection();
			
			stmt = conn.prepareStatement(this.selectString);
		
			stmt.setString(1, id);
			
			rs = stmt.executeQuery();
			
			// Only the first matching row is used, so with duplicate correlation IDs the other
			// rows are ignored.
			if (rs.next()) {

				String epr = rs.getString("REPLY_TO_ADDRESS");
				// The constructor rejects a null or empty address, so a row whose REPLY_TO_ADDRESS
				// is NULL raises ReplyToProtocolException, rethrown unchanged by the first catch.
				replyToInfo = new ReplyToInfo(id, epr);
				return replyToInfo;
			}
			else throw new ReplyToProtocolException("CorrelationID "+id+" not found in table");
	
		}
		catch (ReplyToProtocolException exc) {
			throw exc;
		}
		catch (Exception exc) {
			throw new ReplyToProtocolException("Error retrieving replyTo info for CorrelationID "+id, exc);
		}
		finally {
			closeAll(ic, conn, stmt, rs);
		}
    }

    public void removeFromStore(String id) throws ReplyToProtocolException {
    	
		InitialContext ic = null;
		DataSource ds = null;
			
		Connection conn = null;
		PreparedStatement stmt = null;
		
		try {
			ic = new InitialContext();

			ds = (DataSource) ic.lookup(this.jndiName);
			conn = ds.getConnection();
			
			if (stmt == null) stmt = conn.prepareStatement(this.deleteString);
		
			// An ID with no row makes executeUpdate affect zero rows without an error, and the
			// count is not checked.
			stmt.setString(1, id);
	
			stmt.executeUpdate();
		}
		catch (Exception exc) {
			throw new ReplyToProtocolException("Error deleting replyTo info", exc);
		}
		finally {
			closeAll(ic, conn, stmt, null);
		}
    }
    
    
    /**
     * Closes in reverse order of opening: result set, statement, connection, context. Each failure
     * is logged and swallowed, so cleanup never replaces an exception the caller is already
     * throwing.
     */
    private void closeAll(InitialContext ic, Connection conn, PreparedStatement stmt, ResultSet rs) {

		try {
			if (rs != null) rs.close();
		}
		catch (Exception exc) {
			logger.warn("Error closing ResultSet", exc);
		}
		
		try {
			if (stmt != null) stmt.close();
		}
		catch (Exception exc) {
			logger.warn("Error closing Statement", exc);
		}
		
		if (conn != null) try { conn.close(); } catch (SQLException exc) { logger.warn("Error closing InitialContext", exc); }
		if (ic != null) try { ic.close(); } catch (NamingException exc) { logger.warn("Error closing InitialContext", exc); }
    }

    
}
