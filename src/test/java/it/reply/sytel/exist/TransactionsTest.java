/*
 * Tests JTA transactions in two ways: a TransactionManager made by Factory from
 * jta/transactionManager.xml, and user transactions driven by id through an EBJ built from
 * ebj/transactions.xml. cleanUp rolls back any transaction still bound to the test thread through
 * the JTA TransactionManager singleton, then destroys the EBJ, so one test's open transaction does
 * not leak into the next. Rollbacks are observed through RollbackLogger synchronizations that log
 * to a log4j logger carrying the Captured appender.
 */
package it.reply.sytel.exist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.CreationException;
import it.reply.sytel.exist.config.Factory;
import it.reply.sytel.exist.connector.EBJ;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBPublicException;
import it.reply.sytel.exist.vtxm.TransactionManager;
import it.reply.sytel.exist.vtxm.TransactionManagerException;
import it.reply.sytel.exist.vtxm.log.RollbackLogger;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Test;

/**
 * JTA on the in-memory JNDI stand-in (Narayana): 017's JTATransactionManager built the way VTxM
 * builds its manager, and 008's EBJUserTransaction through EBJ and its transactions handler.
 */
public class TransactionsTest {

    private static final String TM_FILE = "jta/transactionManager.xml";

    private EBJ ebj;

    @After
    public void cleanUp() throws Exception {
        // never leave a transaction bound to the test thread
        javax.transaction.TransactionManager tm = com.arjuna.ats.jta.TransactionManager.transactionManager();
        // A non-null transaction means a test ended while one was still bound to this thread.
        if (tm.getTransaction() != null) {
            tm.rollback();
        }
        if (ebj != null) {
            ebj.destroy();
        }
    }

    /** Same call as VTxM.initTransactionManager, on a test file (VTxM's own file name is fixed). */
    private static TransactionManager manager(String type) throws Exception {
        // The child of /transaction-manager is picked by type: "transaction-manager" is the
        // working entry and "tm-no-name" the one without a JNDI name.
        Factory factory = new Factory(TransactionsTest.class.getClassLoader(), null);
        return (TransactionManager) factory.createChildObjectByType(new Configuration(TM_FILE, "/transaction-manager"), type);
    }

    /**
     * Keeps the text of each logged message in order, so a test can count the rollback lines and
     * read them; it needs no layout.
     */
    static class Captured extends AppenderSkeleton {
        final List<String> lines = new ArrayList<String>();
        protected void append(LoggingEvent event) { lines.add(String.valueOf(event.getMessage())); }
        public void close() { }
        public boolean requiresLayout() { return false; }
    }

    @Test
    public void jtaManagerRunsTransactionsOnTheNamingStandIn() throws Exception {
        TransactionManager tm = manager("transaction-manager");
        assertFalse(tm.isTransactionActive());
        assertEquals("NO_TRANSACTION", tm.getTransactionStatus());

        tm.begin();
        assertTrue(tm.isTransactionActive());
        String xid = tm.getXid();
        // The Xid is expected to be two groups of uppercase hex digits joined by a hyphen.
        assertTrue(xid, xid.matches("[0-9A-F]+-[0-9A-F]+"));
        tm.commit();
        assertFalse(tm.isTransactionActive());

        Logger logger = Logger.getLogger("TransactionsTest.rollback");
        Captured captured = new Captured();
        logger.addAppender(captured);
        tm.begin();
        // The synchronization logs exactly one line when the caller rolls back, starting with the
        // text checked below.
        tm.registerSynchronization(new RollbackLogger(logger, null, tm.getXid(), "T1"));
        tm.rollback();
        assertEquals(1, captured.lines.size());
        assertTrue(captured.lines.get(0), captured.lines.get(0).startsWith("TX: Transaction rolled back by caller. Xid="));

        tm.begin();
        RollbackLogger rollbackLogger = new RollbackLogger(logger, null, tm.getXid(), "T2");
        rollbackLogger.setSystemWhoRollback("SYS");
        tm.registerSynchronization(rollbackLogger);
        // Marking rollback-only turns the status to MARKED_ROLLBACK; the commit that follows is
        // refused, and the logger's second line names SYS as the system that set the flag.
        tm.setRollbackOnly();
        assertTrue(tm.isTransactionRolledBack());
        assertEquals("MARKED_ROLLBACK", tm.getTransactionStatus());
        try {
            tm.commit();
            fail("a rollback-only transaction does not commit");
        } catch (TransactionManagerException expected) {
        }
        assertEquals(2, captured.lines.size());
        assertTrue(captured.lines.get(1), captured.lines.get(1).indexOf("because SYS set the RollbackOnly flag") > 0);
        assertFalse(tm.isTransactionActive());
    }

    @Test
    public void jtaManagerErrorPaths() throws Exception {
        try {
            manager("tm-no-name");
            fail("the TransactionManager JNDI name is mandatory");
        } catch (CreationException expected) {
        }
        TransactionManager tm = manager("transaction-manager");
        try {
            // With no transaction begun, registering fails with this message before the logger's
            // null arguments matter.
            tm.registerSynchronization(new RollbackLogger(null, null, null, null));
            fail("no transaction to register with");
        } catch (TransactionManagerException expected) {
            assertEquals("No transaction available", expected.getMessage());
        }
        try {
            tm.commit();
            fail("nothing to commit");
        } catch (TransactionManagerException expected) {
        }
        // With no transaction there is no Xid, so getXid returns null.
        assertEquals(null, tm.getXid());
    }

    @Test
    public void ebjRunsUserTransactionsById() throws Exception {
        ebj = new EBJ("ebj/transactions.xml");
        assertFalse(ebj.isTransactionActive());

        // A transaction begun by id counts as one active transaction until it is committed.
        ebj.begin("txMain");
        assertTrue(ebj.isTransactionActive("txMain"));
        assertEquals(1, ebj.getActiveTransactions().size());
        ebj.commit("txMain");
        assertFalse(ebj.isTransactionActive());
        assertTrue(ebj.getActiveTransactions().isEmpty());

        ebj.begin();
        assertTrue(ebj.isTransactionActive());
        // The test expects rollback("txMain") to end the transaction begun without an id.
        ebj.rollback("txMain");
        assertFalse(ebj.isTransactionActive("txMain"));
    }

    @Test
    public void callRunsInATransactionThatConfirmCallEnds() throws Exception {
        ebj = new EBJ("ebj/transactions.xml");
        EBData input = new EBData();
        input.setSystem("S1");
        input.setService("ORDER");
        input.setData("x".getBytes());
        // Two rounds, one committing and one rolling back; each call leaves txMain active until
        // confirmCall ends it.
        for (boolean commit : new boolean[] {true, false}) {
            EBData output = ebj.call(input);
            assertEquals("ORDER", output.getService());
            assertTrue(ebj.isTransactionActive("txMain"));
            ebj.confirmCall(commit);
            assertFalse(ebj.isTransactionActive("txMain"));
        }
    }

    @Test
    public void ebjTransactionErrorPaths() throws Exception {
        ebj = new EBJ("ebj/transactions.xml");
        ebj.begin("txMain");
        try {
            // A second begin on an id that is already active is refused with the
            // EBJ_TRANSACTION_ERROR prefix.
            ebj.begin("txMain");
            fail("the transaction is already active");
        } catch (EBPublicException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith(EBJ.EBJ_TRANSACTION_ERROR));
        }
        // Rolling back here leaves no active transaction before the next error cases run.
        ebj.rollback("txMain");
        try {
            ebj.begin("txUnknown");
            fail("no such transaction in the configuration");
        } catch (EBPublicException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith(EBJ.EBJ_TRANSACTION_ERROR));
        }
        try {
            // txNoNaming is configured with a naming service that cannot be reached, so begin
            // fails with the same prefix.
            ebj.begin("txNoNaming");
            fail("the naming service cannot be reached");
        } catch (EBPublicException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith(EBJ.EBJ_TRANSACTION_ERROR));
        }
        try {
            // txMain was rolled back above, so there is nothing to commit.
            ebj.commit("txMain");
            fail("nothing begun");
        } catch (EBPublicException expected) {
        }
        // After all these failures the list of active transactions is still returned.
        assertNotNull(ebj.getActiveTransactions());
    }
}
