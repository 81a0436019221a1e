package it.reply.sytel.exist.connector.ejb;

import it.reply.sytel.exist.connector.EBJ;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBPublicException;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.log.EBDataDump;
import it.reply.sytel.exist.log.EBDataMDC;
import it.reply.sytel.exist.log.EBFormatLog;
import it.reply.sytel.exist.log.NMDC;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This is the EJB bean connector implementation class.
 */

public class ExistBUSConnectorBean
implements SessionBean {

  /** Common used logger instance. */

  public static Logger logger = EAILogger.getLogger(ExistBUSConnectorBean.class);

  /**
   * Subsystem name written into NMDC at creation and again in every operation.
   */
  public static final String SUBSYSTEM = "ExistBUSConnector";

  /** Session Bean context. */

  private SessionContext sessionContext;

  /** The bus instance every operation is delegated to. */

  protected EBJ existbus = null;

  /** This field is useful to log information about the server node in a cluster. */

  private String serverName = "";

  /**
   * Useful to set secure context on this EJB
   *
   * @param       ctx   the session context
   */

  public void setSessionContext(SessionContext ctx) {
    // Kept so each operation can log the caller principal.
    sessionContext = ctx;
  }

  /**
   * Activation block in EJB lifecycle.
   */

  public void ejbActivate() {
  }

  /**
   * Passivation block in EJB lifecycle.
   */

  public void ejbPassivate() {
  }

  /**
   * Cleanup activity in a particular instance's EJB lifecycle.
   */

  public void ejbRemove() {
    // Null when ejbCreate failed before the bus was built; clearing it after destroy keeps a
    // second call from destroying it twice.
    if (existbus != null) {
      existbus.destroy();
      existbus = null;
    }
  }

  /**
   * Initialization block in EJB lifecycle.
   *
   * @exception     javax.ejb.CreateException Is thrown to indicate any creation error associated with a create method.
   */

  public void ejbCreate()
  throws CreateException {
    String confFileName = null;
    Context ctx = null;

    try {
      ctx = new InitialContext(); 
      // Both environment entries are required; a missing one raises NamingException, which turns
      // creation into a CreateException.
      confFileName = (String) ctx.lookup("java:comp/env/EBConnectorConfigurationFile");
      String serverNameEntry = (String) ctx.lookup("java:comp/env/server-name-entry");
      // The entry names a system property whose value becomes the server name. If the property is
      // unset, the entry's own text is used. For example, entry "node.name" with -Dnode.name=srv1
      // gives "srv1"; without that property it gives "node.name".
      serverName = System.getProperty(serverNameEntry, serverNameEntry);
      NMDC.setServer(serverName);
      NMDC.setSubSystem(SUBSYSTEM);
    } catch (NamingException exc) {
      logger.error("An error occurred in lookup context to create EJB.", exc);
      exc.printStackTrace();
      throw new CreateException(exc.getMessage());
    } finally {
      // The context is closed whether or not the lookups succeeded. A failure to close is only
      // logged and does not stop creation.
      if (ctx != null)
        try {
          ctx.close();
        } catch (Exception exc) {
          logger.error("An error occurred closing EJB context.", exc);
          exc.printStackTrace();
        }
    }

    // Eventually, initializing Bean business logic.

    try {
      // Reached only after every lookup has succeeded. A bus construction error is rethrown as
      // CreateException, carrying only its message.
      existbus = new EBJ(confFileName);
    } catch (EBPublicException exc) {
      logger.error("An error occurred in EJB init.", exc);
      exc.printStackTrace();
      throw new CreateException(exc.getMessage());
    }
  }

  /**
   * Send a message in asynchronous mode.
   * 
   * @param   ebInput   The input EBData.
   * 
   * @exception     EBPublicException   If an exception occurs.
   */

  public void request(EBData ebInput) throws EBPublicException {
    long startTime = System.currentTimeMillis();
    // Paired with the pop in finally, so this call's diagnostic context is removed on every exit
    // path, including runtime exceptions.
    NMDC.push();
    try {
      EBDataMDC.put(ebInput);
      // Server and subsystem are set again inside each pushed context, so every log line of this
      // call carries them.
      NMDC.setServer(serverName);
      NMDC.setSubSystem(SUBSYSTEM);
      NMDC.setOperation("Request");

      dumpCallerPrincipal();
      // Logged before the bus call, so the input is recorded even when the call fails.
      logBeginWithDump(ebInput);

      existbus.request(ebInput);
      // Acknowledged only after the bus operation returns normally. When it throws, control goes
      // straight to the catch and nothing is acknowledged.
      existbus.acknowledgeAll();

      logEndWithDump(null, startTime);
    } catch (EBPublicException exc) {
      logException(exc, startTime);
      throw exc;
    } finally {
      NMDC.pop();
    }
  }

  /**
   * Send a remote call in synchronous mode.
   * 
   * @param   ebInput   The input EBData.
   * @return  The output EBData.
   * 
   * @exception     EBPublicException   If an exception occurs.
   */

  public EBData requestReply(EBData ebInput) throws EBPublicException {
    long startTime = System.currentTimeMillis();
    NMDC.push();
    try {
      EBDataMDC.put(ebInput);
      NMDC.setServer(serverName);
      NMDC.setSubSystem(SUBSYSTEM);
      NMDC.setOperation("RequestReply");

      dumpCallerPrincipal();
      logBeginWithDump(ebInput);

      EBData ebOutput = existbus.requestReply(ebInput);
      existbus.acknowledgeAll();

      logEndWithDump(ebOutput, startTime);
      return ebOutput; 
    } catch (EBPublicException exc) {
      logException(exc, startTime);
      throw exc;
    } finally {
      NMDC.pop();
    }
  }

  /**
   * Receive a remote call in asynchronous mode.
   * 
   * @param   ebInput   The input EBData.
   * @return  The output EBData.
   * 
   * @exception     EBPublicException   If an exception occurs.
   */

  public EBData getRequest(EBData ebInput) throws EBPublicException {
    long startTime = System.currentTimeMillis();
    NMDC.push();
    try {
      EBDataMDC.put(ebInput);
      NMDC.setServer(serverName);
      NMDC.setSubSystem(SUBSYSTEM);
      NMDC.setOperation("GetRequest");

      dumpCallerPrincipal();
      logBeginWithDump(ebInput);

      EBData ebOutput = existbus.getRequest(ebInput);
      existbus.acknowledgeAll();

      logEndWithDump(ebOutput, startTime);
      return ebOutput; 
    } catch (EBPublicException exc) {
      logException(exc, startTime);
      throw exc;
    } finally {
      NMDC.pop();
    }
  }

  /**
   * Get a remote call reply in asynchronous mode.
   * 
   * @param   ebInput   The input EBData.
   * @return  The output EBData.
   * 
   * @exception     EBPublicException   If an exception occurs.
   */

  public EBData getReply(EBData ebInput) throws EBPublicException {
    long startTime = System.currentTimeMillis();
    NMDC.push();
    try {
      EBDataMDC.put(ebInput);
      NMDC.setServer(serverName);
      NMDC.setSubSystem(SUBSYSTEM);
      NMDC.setOperation("GetReply");

      dumpCallerPrincipal();
      logBeginWithDump(ebInput);

      EBData ebOutput = existbus.getReply(ebInput);
      existbus.acknowledgeAll();

      logEndWithDump(ebOutput, startTime);
      return ebOutput; 
    } catch (EBPublicException exc) {
      logException(exc, startTime);
      throw exc;
    } finally {
      NMDC.pop();
    }
  }

  /**
   * Send a remote call reply in asynchronous mode.
   * 
   * @param   ebInput   The input EBData.
   * 
   * @exception     EBPublicException   If an exception occurs.
   */

  public void sendReply(EBData ebInput) throws EBPublicException {
    long startTime = System.currentTimeMillis();
    NMDC.push();
    try {
      EBDataMDC.put(ebInput);
      NMDC.setServer(serverName);
      NMDC.setSubSystem(SUBSYSTEM);
      NMDC.setOperation("SendReply");

      dumpCallerPrincipal();
      logBeginWithDump(ebInput);

      existbus.sendReply(ebInput);
      existbus.acknowledgeAll();

      logEndWithDump(null, startTime);
    } catch (EBPublicException exc) {
      logException(exc, startTime);
      throw exc;
    } finally {
      NMDC.pop();
    }
  }

  /**
   * Publish a message in a topic.
   * 
   * @param   ebInput   The input EBData.
   * 
   * @exception     EBPublicException   If an exception occurs.
   */

  public void sendMessage(EBData ebInput) throws EBPublicException {
    long startTime = System.currentTimeMillis();
    NMDC.push();
    try {
      EBDataMDC.put(ebInput);
      NMDC.setServer(serverName);
      NMDC.setSubSystem(SUBSYSTEM);
      NMDC.setOperation("SendMessage");

      dumpCallerPrincipal();
      logBeginWithDump(ebInput);

      existbus.sendMessage(ebInput);
      existbus.acknowledgeAll();

      logEndWithDump(null, startTime);
    } catch (EBPublicException exc) {
      logException(exc, startTime);
      throw exc;
    } finally {
      NMDC.pop();
    }
  }

  /**
   * Receive a message from a queue.
   * 
   * @param   ebInput   The input EBData.
   * @return  The output EBData.
   * 
   * @exception     EBPublicException   If an exception occurs.
   */

  public EBData receiveMessage(EBData ebInput) throws EBPublicException {
    long startTime = System.currentTimeMillis();
    NMDC.push();
    try {
      EBDataMDC.put(ebInput);
      NMDC.setServer(serverName);
      NMDC.setSubSystem(SUBSYSTEM);
      NMDC.setOperation("ReceiveMessage");

      dumpCallerPrincipal();
      logBeginWithDump(ebInput);

      EBData ebOutput = existbus.receiveMessage(ebInput);
      existbus.acknowledgeAll();

      logEndWithDump(ebOutput, startTime);
      return ebOutput; 
    } catch (EBPublicException exc) {
      logException(exc, startTime);
      throw exc;
    } finally {
      NMDC.pop();
    }
  }

  /**
   * Call an external service, confirming the call when it returns without errors
   * and rejecting it otherwise.
   * 
   * @param   ebInput   The input EBData.
   * @return  The output EBData.
   * 
   * @exception     EBPublicException   If an exception occurs.
   */

  public EBData call(EBData ebInput) throws EBPublicException {
    long startTime = System.currentTimeMillis();
    NMDC.push();
    try {
      EBDataMDC.put(ebInput);
      NMDC.setServer(serverName);
      NMDC.setSubSystem(SUBSYSTEM);
      NMDC.setOperation("Call");

      dumpCallerPrincipal();
      logBeginWithDump(ebInput);

      EBData ebOutput = existbus.call(ebInput);
      // Confirms only on success. If confirmCall(true) itself throws EBPublicException, the catch
      // below then calls confirmCall(false).
      existbus.confirmCall(true);

      logEndWithDump(ebOutput, startTime);
      return ebOutput;
    } catch (EBPublicException exc) {
      // Any error from the rejection is discarded, so the caller receives the original exception.
      try {
        existbus.confirmCall(false);
      } catch (Exception exc1) {
      }

      logException(exc, startTime);
      throw exc;
    } finally {
      NMDC.pop();
    }
  }

  /**
   * A null output marks an operation with no result; only the END line is logged for it.
   */
  private void logEndWithDump(EBData output, long startTime) {  
    long endTime = System.currentTimeMillis();
    long totalTime = 0;
    // Elapsed time in milliseconds. For example, a start of 1000 and an end of 1250 give 250.
    if(endTime != 0L) totalTime = endTime - startTime; 
    if (output == null) {
      if (logger.isInfoEnabled()) logger.info(EBFormatLog.formatENDOperation((EBData)null, totalTime));
    } else {
      // The output dump is logged only when it has a valid size. The END line is logged either
      // way.
      EBDataDump dump = new EBDataDump(output, true);
      if (dump.isValidSize()) {
        logger.info("OUTPUT EBData: ");
        logger.info(dump);
      }
      if (logger.isInfoEnabled()) logger.info(EBFormatLog.formatENDOperation(output, totalTime));
    }
  }

  private void logBeginWithDump(EBData input) {  
    if (logger.isInfoEnabled()) logger.info(EBFormatLog.formatBEGINOperation(input));
    EBDataDump dump = new EBDataDump(input, true);
    if (dump.isValidSize()) {
      logger.info("INPUT EBData: ");
      logger.info(dump);
    } 
  }

  /**
   * Logged at error level, so failures are recorded even when info logging is off.
   */
  private void logException(EBPublicException exc, long startTime) {
    long endTime = System.currentTimeMillis();
    long totalTime = 0;
    if(endTime != 0L) totalTime = endTime - startTime; 
    logger.error(EBFormatLog.formatENDOperation(exc, totalTime));
  }

  /** Logs the security principal of the caller. */

  private void dumpCallerPrincipal() {
    // Read from the session context on every operation and logged at INFO.
    String principal = sessionContext.getCallerPrincipal().toString();
    Level principalLevel = Level.INFO;
    logger.log(principalLevel, "EJB Security pricipal : " + principal);
  }

}
