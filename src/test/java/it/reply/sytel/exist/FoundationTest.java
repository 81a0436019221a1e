package it.reply.sytel.exist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.log.times.ExecutionTimeRecorder;
import it.reply.sytel.exist.vtxm.TransactionManagerException;
import it.reply.sytel.exist.vtxm.VTxM;

import org.junit.Test;

public class FoundationTest {

    @Test
    public void configurationCurrentFunctionRefersToTheContextNode() throws Exception {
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
        assertTrue(report, report.indexOf("outer") >= 0 && report.indexOf("inner") > report.indexOf("outer"));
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
        it.reply.sytel.exist.util.Stats stats = new it.reply.sytel.exist.util.Stats(1000f, 200L, 2);
        for (int i = 0; i < 4; i++)
            stats.hint();
        Thread.sleep(250);
        assertEquals(20f, stats.getThroughput(), 0f); // 4 events in 200 ms
        Thread.sleep(450); // two intervals without events fill the history
        assertEquals(0f, stats.getThroughput(), 0f);
        assertEquals(0f, stats.getHistoryThroughput(), 0f);
        assertEquals(20f, stats.getMaxThroughput(), 0f);
    }
}
