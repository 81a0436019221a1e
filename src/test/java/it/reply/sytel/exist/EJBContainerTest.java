/*
 * Starts one embedded EJB container for the whole class, then drives the connector bean and the
 * transform bean through JNDI lookups. The start method finds a free port by opening and closing a
 * ServerSocket on port 0. It then creates the JMX entry point so the bindings of jndi.xml exist,
 * and only then starts the container on that port. Every test reuses the container, and the
 * after-class hook closes it. The connector test calls each operation by name through reflection,
 * so one sequence of asserts runs against both the local and the remote view.
 */
package it.reply.sytel.exist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.reply.sytel.exist.connector.ejb.ExistBUSConnectorHome;
import it.reply.sytel.exist.connector.ejb.ExistBUSConnectorLocalHome;
import it.reply.sytel.exist.connector.ejb.basictest.EBEJBStandalone;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBException;
import it.reply.sytel.exist.data.TID;
import it.reply.sytel.exist.ebxdt.ejb.EBXDTBean;
import it.reply.sytel.exist.ebxdt.ejb.EBXDTLocal;
import it.reply.sytel.exist.ebxdt.ejb.EBXDTLocalHome;
import it.reply.sytel.exist.internal.InternalEBData;
import it.reply.sytel.stubs.ejb.EmbeddedEJBContainer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.ejb.embeddable.EJBContainer;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The EJB container (META-INF/ejb-jar.xml in embedded OpenEJB, ejbd on a free port): the connector
 * bean's local and remote views, its client view through EBEJBStandalone, and EBXDTBean. The
 * connector goes to the bus on its shipped ExistBUS.xml: DUMMY is DummyCall, JMS the queues of
 * the embedded broker.
 */
public class EJBContainerTest {

    /**
     * Shared by every test: set once in start and closed once in stop.
     */
    private static EJBContainer container;
    /**
     * The port the ServerSocket reported free; both the remote context URL and the standalone
     * client's t3 address are built from it.
     */
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the operating system choose; closing the socket at the end of the try frees
        // the port for the container to bind.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        it.reply.sytel.exist.jmx.JMXEntryPoint.instance(); // RegisterJndiLoader binds jndi.xml
        // Runs after the entry point has bound jndi.xml, so those names are already in place while
        // the container starts.
        container = EmbeddedEJBContainer.start(port);
    }

    @AfterClass
    public static void stop() {
        container.close();
    }

    /**
     * A null url leaves PROVIDER_URL out of the environment, as the in-JVM local factory is used
     * without one.
     */
    private static Context naming(String factory, String url) throws Exception {
        Properties env = new Properties();
        env.put(Context.INITIAL_CONTEXT_FACTORY, factory);
        if (url != null) env.put(Context.PROVIDER_URL, url);
        return new InitialContext(env);
    }

    /**
     * Fills each header the calls use: fixed system S and routing R, a fresh TID, and the text as
     * the UTF-8 payload.
     */
    private static EBData data(String service, String text) throws EBException {
        EBData data = new EBData();
        data.setService(service);
        data.setSystem("S");
        data.setTID(new TID());
        data.setRouting("R");
        data.setData(text.getBytes(StandardCharsets.UTF_8));
        return data;
    }

    /**
     * Reflection returns Object, hence the cast; the payload is decoded as UTF-8 to match how
     * data() encoded it.
     */
    private static String text(Object data) {
        return new String(((EBData) data).getData(), StandardCharsets.UTF_8);
    }

    /** Runs the named operation of either view of the connector bean. */
    private static Object run(Object bean, String operation, EBData in) throws Exception {
        try {
            // The method is looked up on the runtime class of the bean, so the two views need no
            // common type here; each must expose a public method of that name taking one EBData.
            return bean.getClass().getMethod(operation, EBData.class).invoke(bean, in);
        } catch (InvocationTargetException exc) {
            // Rethrows the bean's own exception instead of the reflection wrapper, so the tests
            // can catch EBException directly.
            throw (Exception) exc.getCause();
        }
    }

    @Test
    public void connectorOperationsThroughTheLocalAndRemoteViews() throws Exception {
        // The local factory reaches the bean inside this JVM; the remote factory below goes over
        // ejbd to the container's port.
        Object local = ((ExistBUSConnectorLocalHome) naming("org.apache.openejb.core.LocalInitialContextFactory", null)
                .lookup("ExistBUSConnectorLocalHome")).create();
        Object remote = ((ExistBUSConnectorHome) naming("org.apache.openejb.client.RemoteInitialContextFactory",
                "ejbd://127.0.0.1:" + port).lookup("ExistBUSConnectorRemoteHome")).create();
        // new InitialContext() stays on the JNDI stand-in of jndi.properties
        assertSame(com.arjuna.ats.jta.UserTransaction.userTransaction(), new InitialContext().lookup("javax.transaction.UserTransaction"));
        // The same steps run on both views; getReply is handed the very EBData that sendReply sent
        // and must return its payload.
        for (Object bean : new Object[] {local, remote}) {
            assertEquals("rr", text(run(bean, "requestReply", data("DUMMY", "rr"))));
            run(bean, "request", data("JMS", "req"));
            assertEquals("req", text(run(bean, "getRequest", data("JMS", ""))));
            EBData reply = data("JMS", "rep");
            run(bean, "sendReply", reply);
            assertEquals("rep", text(run(bean, "getReply", reply)));
            assertEquals("call", text(run(bean, "call", data("DUMMY", "call"))));
            try {
                run(bean, "call", data("NOSUCH", "x")); // no Call of the connector
                fail("unknown service called");
            } catch (EBException exc) {
                // The refusal message must name the service it could not call.
                assertTrue(exc.getMessage(), exc.getMessage().contains("NOSUCH"));
            }
            // the failed call was rejected, so the next one may begin
            assertEquals("again", text(run(bean, "call", data("DUMMY", "again"))));
        }
    }

    /**
     * Output is redirected into a UTF-8 buffer while the client runs; finally puts the original
     * stream back even when main throws, so later tests still print normally.
     */
    private static String standalone(String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            EBEJBStandalone.main(args);
        } finally {
            System.setOut(stdout);
        }
        return out.toString("UTF-8");
    }

    @Test
    public void standaloneClientPrintsTheReplyOrHowToCallIt() throws Exception {
        // The last argument is expected back in the printed retcode, 7 here.
        String out = standalone("t3://127.0.0.1:" + port, "SYS", "DUMMY", "7");
        assertTrue(out, out.contains("ritorno data:    <TESTINPUT>    <NAME>MARIO</NAME>"));
        assertTrue(out, out.contains("ritorno retcode: 7"));
        // Both argument lists end with a name that has no value after it (n, then m), so the
        // client prints the hint and makes no call.
        for (String[] args : new String[][] {{"t3://h", "SYS", "DUMMY", "0", "n"}, {"t3://h", "SYS", "DUMMY", "0", "n", "v", "m"}}) {
            out = standalone(args);
            assertTrue(out, out.contains("The name has obbligatory the value corrisponding."));
            assertFalse(out, out.contains("ritorno"));
        }
        // Two arguments are too few, so the output begins with the usage text.
        assertTrue(standalone("t3://h", "SYS").startsWith("The correct usage is :"));
    }

    @Test
    public void ebxdtTransformsWithTheNamedMapAndKeepsThePayloadOnError() throws Exception {
        EBXDTLocal ebxdt = ((EBXDTLocalHome) naming("org.apache.openejb.core.LocalInitialContextFactory", null)
                .lookup("EBXDTLocalHome")).create();
        // The wrapper carries internal fields; map-name chooses which transformation map runs.
        InternalEBData in = new InternalEBData(data("SRV", "<order id=\"7\"/>"));
        in.setInternalField("map-name", "EBXDT_SAMPLE");
        String out = new String(ebxdt.transform(in).getData(), StandardCharsets.UTF_8);
        // The sample map wraps the payload in an EBXDT element that carries the system and the
        // service.
        assertTrue(out, out.contains("<EBXDT system=\"S\" service=\"SRV\"><order id=\"7\"/></EBXDT>"));
        // Payload after the successful transform; compared again after the failure to show the
        // failed call leaves it as it was.
        byte[] kept = in.getData();
        in.setInternalField("map-name", "missing");
        try {
            ebxdt.transform(in);
            fail("unknown map transformed");
        } catch (EBException exc) {
            assertTrue(exc.getMessage(), exc.getMessage().startsWith("EB_GENERIC_ERROR"));
        }
        assertArrayEquals(kept, in.getData());
        new EBXDTBean().ejbRemove(); // no controller: ejbCreate did not run
    }
}
