/*
 * Tests per-service concurrency limits in ConcurrencyManager and the ZipHelper compression
 * utility. The concurrency tests add calls for subsystem TEST or EBJ, from the test thread and
 * from daemon threads. A latch with a timeout tells a call that is blocked from one that was
 * admitted, and removing a ServiceConcurrencyInfo frees a slot. The zip tests round-trip a
 * repetitive buffer at each named compression level. They also check that an unknown level, data
 * that is not compressed and truncated data each raise ZipHelperException.
 */
package it.reply.sytel.exist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.reply.sytel.exist.configuration.XMLConfigException;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.util.zip.ZipHelper;
import it.reply.sytel.exist.util.zip.ZipHelperException;
import it.reply.sytel.exist.utils.concurrency.ConcurrencyManager;
import it.reply.sytel.exist.utils.concurrency.ServiceConcurrencyInfo;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ConnectorSupportTest {

    /**
     * System SYS plus the service name is the pair a call is counted under; only the service
     * changes between tests.
     */
    private static EBData data(String service) throws Exception {
        EBData data = new EBData();
        data.setSystem("SYS");
        data.setService(service);
        return data;
    }

    /** Starts a thread adding a call of service to TEST; the latch opens once add returns. */
    private static CountDownLatch addInThread(final String service) {
        // Counted down only after add returns, so a latch still closed after a timeout means the
        // add is blocked at the limit.
        final CountDownLatch added = new CountDownLatch(1);
        Thread t = new Thread() {
            public void run() {
                try {
                    ConcurrencyManager.instance().add("TEST", data(service));
                    added.countDown();
                } catch (Exception exc) {
                    // A failure here ends only this thread; the latch stays closed and the test's
                    // await then fails.
                    throw new RuntimeException(exc);
                }
            }
        };
        // Daemon threads keep a call that stays blocked from holding the JVM open after the tests
        // end.
        t.setDaemon(true);
        t.start();
        return added;
    }

    @Test
    public void concurrencyManagerHoldsAServiceToItsLimitUntilACallIsRemoved() throws Exception {
        ServiceConcurrencyInfo first = ConcurrencyManager.instance().add("TEST", data("LIMITED"));
        CountDownLatch second = addInThread("LIMITED");
        // LIMITED admits one call here: the first add returns, and the second is still blocked
        // after 300 ms.
        assertFalse("over the limit the call waits", second.await(300, TimeUnit.MILLISECONDS));
        // Another service keeps its own count.
        assertTrue(addInThread("OTHER").await(2, TimeUnit.SECONDS));
        // Releasing the first call's slot lets the blocked thread's add return within the next
        // await.
        first.remove();
        assertTrue("remove lets the waiting call in", second.await(2, TimeUnit.SECONDS));
        first.remove();
    }

    @Test
    public void concurrencyManagerUsesTheSubSystemLimitAndNoLimitWhenNoneIsSet() throws Exception {
        // PLAIN has no limit of its own, so the TEST subsystem limit applies: two calls are
        // admitted and a third waits.
        ServiceConcurrencyInfo a = ConcurrencyManager.instance().add("TEST", data("PLAIN"));
        ServiceConcurrencyInfo b = ConcurrencyManager.instance().add("TEST", data("PLAIN"));
        CountDownLatch third = addInThread("PLAIN");
        assertFalse(third.await(300, TimeUnit.MILLISECONDS));
        a.remove();
        assertTrue(third.await(2, TimeUnit.SECONDS));
        b.remove();
        b.remove();
        // EBJ has max-concurrent 0: never waits.
        for (int i = 0; i < 5; i++) {
            ConcurrencyManager.instance().add("EBJ", data("ANY"));
        }
    }

    @Test
    public void concurrencyManagerRejectsAnInvalidLimit() throws Exception {
        try {
            // The BAD service's limit cannot be parsed, so add fails with XMLConfigException
            // instead of admitting or blocking the call.
            ConcurrencyManager.instance().add("TEST", data("BAD"));
            fail("max-concurrent=\"many\" must be refused");
        } catch (XMLConfigException expected) {
        }
    }

    @Test
    public void zipHelperRoundTripsAtEveryLevel() throws Exception {
        // 20000 identical bytes compress to well under a tenth of their size at every real level,
        // which the size check relies on.
        byte[] text = new byte[20000];
        Arrays.fill(text, (byte) 'a');
        String[] levels = {"default-compression", "best-speed", "best-compression", "no-compression"};
        for (int i = 0; i < levels.length; i++) {
            ZipHelper zip = new ZipHelper();
            zip.setCompressionLevel(levels[i]);
            byte[] zipped = zip.zip(text);
            // No-compression is exempt from the size check because its output is not expected to
            // shrink.
            if (!levels[i].equals("no-compression")) {
                assertTrue(levels[i], zipped.length < text.length / 10);
            }
            // A fresh helper with its default level unzips the data, so unzip must not depend on
            // the level used to zip.
            assertArrayEquals(levels[i], text, new ZipHelper().unzip(zipped));
        }
        // Empty input must round-trip to an empty array.
        assertArrayEquals(new byte[0], new ZipHelper().unzip(new ZipHelper().zip(new byte[0])));
    }

    @Test
    public void zipHelperRefusesBadLevelsAndBadData() throws Exception {
        ZipHelper zip = new ZipHelper();
        try {
            zip.setCompressionLevel("fastest");
            fail("unknown level");
        } catch (ZipHelperException expected) {
        }
        try {
            zip.unzip("not compressed".getBytes());
            fail("garbage");
        } catch (ZipHelperException expected) {
        }
        byte[] zipped = zip.zip("some text to compress, some text to compress".getBytes());
        try {
            // Half of a valid stream must raise ZipHelperException rather than return partial data
            // or spin waiting for more input.
            zip.unzip(Arrays.copyOf(zipped, zipped.length / 2));
            fail("truncated data must not loop or pass");
        } catch (ZipHelperException expected) {
        }
    }

}
