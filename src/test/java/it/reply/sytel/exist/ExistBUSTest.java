/*
 * Exercises the bus core through an EBJ connector whose configuration routes calls to the bus, and
 * directly through ExistBUS and its pools. Before each test the config system property is set to
 * the test bus file and a fresh EBJ is built. After each test the EBJ is destroyed and the
 * property cleared, so tests that point the property elsewhere leave nothing behind. Refusals are
 * checked only by the id their message starts with. The validation test captures one logger's
 * output with a temporary appender and puts the logger back afterwards.
 */
package it.reply.sytel.exist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.reply.sytel.exist.connector.EBJ;
import it.reply.sytel.exist.core.ExistBUS;
import it.reply.sytel.exist.core.pool.ExistBUSPool;
import it.reply.sytel.exist.core.pool.ExistBUSPoolManager;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBPublicException;
import it.reply.sytel.exist.data.TID;
import it.reply.sytel.exist.internal.InvocationContext;
import it.reply.sytel.exist.internal.data.validation.validators.DummyValidator;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The bus core: EBJ over EBJExistBUSCoreChannel to ExistBUS (existbus/ExistBUS-test.xml), and its pools. */
public class ExistBUSTest {

    /**
     * Built anew for each test in create and released in destroy before the property is cleared.
     */
    private EBJ ebj;

    @Before
    public void create() throws Exception {
        // Must be set before the EBJ is built, so the bus it starts reads the test configuration.
        System.setProperty(ExistBUS.CONFIG_PROPERTY, "existbus/ExistBUS-test.xml");
        ebj = new EBJ("existbus/EBConnectorConfig-bus.xml");
    }

    @After
    public void destroy() {
        ebj.destroy();
        System.clearProperty(ExistBUS.CONFIG_PROPERTY);
    }

    /**
     * The TID is derived from the service, e.g. T-XMLX; the payload is encoded as ASCII and the
     * system is DEFAULT.
     */
    private static EBData data(String service, String text) throws Exception {
        EBData data = new EBData();
        data.setService(service);
        data.setSystem("DEFAULT");
        data.setTID(new TID("T-" + service));
        data.setData(text.getBytes(StandardCharsets.US_ASCII));
        return data;
    }

    /**
     * Only the prefix is checked, since the rest of the message varies with the failing call.
     */
    private static void assertRefused(String id, EBPublicException exc) {
        assertTrue(exc.getMessage(), exc.getMessage().startsWith(id));
    }

    @Test
    public void requestReplyRunsTheServiceWithValidationAndChangeSteps() throws Exception {
        Logger dummyLog = Logger.getLogger(DummyValidator.class);
        StringWriter log = new StringWriter();
        Appender capture = new WriterAppender(new SimpleLayout(), log);
        // DummyValidator logs at debug, so its logger is raised to DEBUG and a writer appender
        // collects each line.
        dummyLog.setLevel(Level.DEBUG);
        dummyLog.addAppender(capture);
        try {
            EBData out = ebj.requestReply(data("XMLX", "<order><code>A1</code></order>"));
            assertEquals("A1", out.getField("code"));
            assertEquals("stamped", out.getField("in"));
            assertEquals("stamped", out.getField("out"));
            // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts the
            // markers: two markers give three pieces, 3 - 1 = 2, meaning both the IN and the OUT
            // step validated.
            assertEquals("validated IN and OUT", 2, log.toString().split("Validation\\.\\.\\.", -1).length - 1);
        } finally {
            // Removes the appender, and a null level makes the logger fall back to its parent's
            // level again.
            dummyLog.removeAppender(capture);
            dummyLog.setLevel(null);
        }
        // the condition guards the IN step
        EBData out = ebj.requestReply(data("XMLX", "<order><code>B2</code></order>"));
        // With code B2 the IN step leaves no in field, while the OUT step still stamps out.
        assertEquals("B2", out.getField("code"));
        assertNull(out.getField("in"));
        assertEquals("stamped", out.getField("out"));
        // request returns no data; the call only has to be accepted.
        ebj.request(data("DUMMY", "queued"));
        // every connect initialises the channel's bus again, a disconnect destroys it
        ebj.connect("BUS");
        ebj.disconnect("BUS");
        ebj.connect("BUS");
        ebj.connect("BUS");
        // After the disconnect and the repeated connects, the channel still serves the same
        // request as before.
        assertEquals("A1", ebj.requestReply(data("XMLX", "<order><code>A1</code></order>")).getField("code"));
    }

    @Test
    public void unknownServiceAndFailingStepAreRefusedWithTheirIds() throws Exception {
        try {
            ebj.requestReply(data("NOSUCH", "x"));
            fail("service not on the bus");
        } catch (EBPublicException exc) {
            assertRefused(ExistBUS.EXISTBUS_SERVICE_NOT_FOUND, exc);
        }
        try {
            ebj.requestReply(data("NOOUT", "x"));
            fail("script without outputEBData");
        } catch (EBPublicException exc) {
            assertRefused(ExistBUS.EXISTBUS_CHANGE_ERROR, exc);
        }
        // Both refused calls ran before this check, so a context left pushed by either one would
        // show here.
        assertNull("the bus context is popped after a failure", InvocationContext.getInstance());
    }

    @Test
    public void poolServesContainersAndIgnoresNull() throws Exception {
        // The manager keeps one pool per name, checked here by identity.
        ExistBUSPool pool = ExistBUSPoolManager.instance().getExistBUSPool("MINACONTAINER");
        assertTrue(pool == ExistBUSPoolManager.instance().getExistBUSPool("MINACONTAINER"));
        EBData in = data("DUMMY", "hello");
        // The borrowed instance goes back in the finally block even when an assertion fails.
        ExistBUS exist = pool.getExistBUS(in);
        try {
            assertEquals("hello", new String(exist.requestReply(in).getData(), StandardCharsets.US_ASCII));
            exist.request(data("DUMMY", "queued"));
            try {
                exist.requestReply(data("NOSUCH", "x"));
                fail("service not on the bus");
            } catch (EBPublicException exc) {
                assertRefused(ExistBUS.EXISTBUS_SERVICE_NOT_FOUND, exc);
            }
        } finally {
            pool.releaseExistBUS(exist);
            // Releasing null is accepted without an exception.
            pool.releaseExistBUS(null);
        }
        // After the release, the next get for the same data hands back that same instance.
        assertTrue("released instance is handed out again", exist == pool.getExistBUS(in));
        pool.releaseExistBUS(exist);
    }

    @Test
    public void initIsRepeatableAndALoopingOrMissingBusIsRefused() throws Exception {
        // A bus that has not had init yet refuses calls with its own id.
        ExistBUS bus = new ExistBUS();
        try {
            bus.requestReply(data("DUMMY", "x"));
            fail("not initialised");
        } catch (EBPublicException exc) {
            assertRefused(ExistBUS.EXISTBUS_NOT_INITIALIZED, exc);
        }
        // Calling init twice and destroy twice must not fail, and init after destroy serves calls
        // again.
        bus.init();
        bus.init();
        assertEquals("x", new String(bus.requestReply(data("DUMMY", "x")).getData(), StandardCharsets.US_ASCII));
        bus.destroy();
        bus.destroy();
        bus.init();
        assertEquals("y", new String(bus.requestReply(data("DUMMY", "y")).getData(), StandardCharsets.US_ASCII));
        bus.destroy();

        // This configuration routes back to the bus itself, which init detects and reports in its
        // message.
        System.setProperty(ExistBUS.CONFIG_PROPERTY, "existbus/ExistBUS-loop.xml");
        try {
            new ExistBUS().init();
            fail("bus routing back to itself");
        } catch (EBPublicException exc) {
            assertRefused(ExistBUS.EXISTBUS_INIT_ERROR, exc);
            assertTrue(exc.getMessage(), exc.getMessage().contains("routes back"));
        }
        // A missing file fails init with the same id; the after hook clears the property again.
        System.setProperty(ExistBUS.CONFIG_PROPERTY, "existbus/no-such-file.xml");
        try {
            new ExistBUS().init();
            fail("no bus configuration");
        } catch (EBPublicException exc) {
            assertRefused(ExistBUS.EXISTBUS_INIT_ERROR, exc);
        }
    }

    @Test
    public void shippedBusConfigurationServesDummy() throws Exception {
        // With no property set, the bus reads its shipped default configuration.
        System.clearProperty(ExistBUS.CONFIG_PROPERTY);
        ExistBUS bus = new ExistBUS();
        bus.init();
        try {
            assertEquals("hi", new String(bus.requestReply(data("DUMMY", "hi")).getData(), StandardCharsets.US_ASCII));
        } finally {
            bus.destroy();
        }
    }
}
