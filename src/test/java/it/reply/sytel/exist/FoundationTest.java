/*
 * Covers small foundation pieces: configuration XPath with current(), the execution-time recorder
 * and times tree, the two interrupt threads, the transaction facade and throughput stats. The
 * interrupt test starts this class's main in a child JVM on the same classpath. It expects the
 * child to end within its wait and to print only the marker, which happens when the delayed
 * interrupt cuts the child's sleep short.
 */
package it.reply.sytel.exist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.log.times.ExecutionTimeRecorder;
import it.reply.sytel.exist.log.times.OpCategoryIds;
import it.reply.sytel.exist.log.times.TimesTree;
import it.reply.sytel.exist.vtxm.TransactionManagerException;
import it.reply.sytel.exist.vtxm.VTxM;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class FoundationTest {

    @Test
    public void configurationCurrentFunctionRefersToTheContextNode() throws Exception {
        // The context node is the item with id 1, so current()/@ref picks the item holding the
        // value two, and buildXPath gives the positional path of that context node.
        Configuration cfg = new Configuration("current.xml", "/root/item[@id='1']");
        assertEquals("two", cfg.get("/root/item[@id=current()/@ref]/@value"));
        assertEquals("/root[1]/item[1]", cfg.buildXPath());
    }

    @Test
    public void executionTimeRecorderReportsNestedOperations() {
        String outer = ExecutionTimeRecorder.checkIn("outer");
        String inner = ExecutionTimeRecorder.checkIn("inner");
        ExecutionTimeRecorder.checkOut(inner);
        ExecutionTimeRecorder.checkOut(outer);
        String report = ExecutionTimeRecorder.getToString();
        // The inner operation, opened after the outer one, must be listed after it.
        assertTrue(report, report.indexOf("outer") >= 0 && report.indexOf("inner") > report.indexOf("outer"));
        // the category totals of a tree with no report yet
        TimesTree tree = new TimesTree();
        tree.addNode("remote", OpCategoryIds.REMOTECALLS);
        tree.goUp();
        assertTrue(tree.getOperationsTimeHashtable().containsKey(OpCategoryIds.REMOTECALLS));
    }

    /** Run in a JVM of its own by interruptThreadsInterruptAndLetTheProgramEnd. */
    public static void main(String[] args) {
        // Asks for an interrupt after 100 ms; the second call only creates the other interrupt
        // thread, which must not keep the JVM running.
        it.reply.sytel.flowapp.util.thread.InterruptThread.instance().addDelayedInterrupt(100);
        it.reply.sytel.exist.util.thread.InterruptThread.instance();
        try {
            // The 20 s sleep outlasts the parent's 15 s wait, so the child ends in time only if it
            // is interrupted.
            Thread.sleep(20000);
        } catch (InterruptedException exc) {
            System.out.print("interrupted");
        }
    }

    @Test
    public void interruptThreadsInterruptAndLetTheProgramEnd() throws Exception {
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), FoundationTest.class.getName()).start();
        try {
            assertTrue("the program did not end", child.waitFor(15, TimeUnit.SECONDS));
            assertEquals("interrupted", new String(child.getInputStream().readAllBytes()));
        } finally {
            // Kills the child if it is still running, so a failed wait leaves no process behind.
            child.destroyForcibly();
        }
    }

    @Test
    public void vtxmRunsOnTheDummyManagerFromItsShippedConfiguration() throws Exception {
        VTxM vtxm = VTxM.instance();
        assertFalse(vtxm.isTransactionActive());
        assertNull(vtxm.getXid());
        assertEquals("<no transaction>", vtxm.getTransactionStatus());
        try {
            vtxm.begin();
            fail("the dummy manager supports no transaction");
        } catch (TransactionManagerException expected) {
        }
    }

    @Test
    public void throughputStatsCloseTheIntervalsAsTimePasses() throws Exception {
        // Over a 200 ms interval scaled by 1000, the four events below give 4 / 200 * 1000 = 20
        // per second.
        it.reply.sytel.exist.util.Stats stats = new it.reply.sytel.exist.util.Stats(1000f, 200L, 2);
        for (int i = 0; i < 4; i++)
            stats.hint();
        // 250 ms passes the first 200 ms interval, so it is closed when the throughput is read.
        Thread.sleep(250);
        assertEquals(20f, stats.getThroughput(), 0f); // 4 events in 200 ms
        Thread.sleep(450); // two intervals without events fill the history
        assertEquals(0f, stats.getThroughput(), 0f);
        assertEquals(0f, stats.getHistoryThroughput(), 0f);
        // The peak of 20 is kept after later intervals drop to 0.
        assertEquals(20f, stats.getMaxThroughput(), 0f);
    }
}
