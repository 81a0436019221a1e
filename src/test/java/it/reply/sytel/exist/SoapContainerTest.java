package it.reply.sytel.exist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.reply.sytel.exist.axis2.container.ContainerCommmons;
import it.reply.sytel.exist.axis2.transport.ssl.AuthSSLInitializationError;
import it.reply.sytel.exist.axis2.transport.ssl.AuthSSLProtocolSocketFactory;
import it.reply.sytel.exist.config.ConfigurationCache;
import it.reply.sytel.exist.core.ExistBUS;
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.jmx.JMXEntryPoint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.naming.InitialContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SOAP container of the shipped web application (web.xml, Axis2 repository, Axis2Container.xml)
 * on a Jetty of the test's own (free ports: http, and https needing a client certificate), with
 * the shipped ExistBUS.xml whose 127.0.0.1:8080 is turned into the test's port.
 */
public class SoapContainerTest {

    /**
     * This namespace declaration appears both in requests and in the expected replies, so the
     * checks compare the same literal text.
     */
    private static final String NS = "xmlns:eb=\"urn:existbus:soap\"";
    private static Server server;
    /**
     * Set only after server start from each connector's bound port; the connectors are created
     * without a port, so Jetty picks free ones.
     */
    private static int http, https;
    private static File dir;
    /** bodies posted to the test's /callback, the reply-to address of the in-only requests */
    private static final BlockingQueue<String> callbacks = new LinkedBlockingQueue<String>();

    public static class Callback extends HttpServlet {
        /**
         * Queues the posted body and answers 202; a read failure is rethrown unchecked so the
         * container reports an error and does not silently drop the body.
         */
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
            try (InputStream in = req.getInputStream()) {
                callbacks.add(read(in));
            } catch (Exception exc) {
                throw new IllegalStateException(exc);
            }
            resp.setStatus(202);
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        JMXEntryPoint.instance(); // binds jdbc/ExistDS
        dir = Files.createTempDirectory("soap").toFile();
        keytool("-genkeypair", "-alias", "server", "-keystore", "server.jks", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1");
        keytool("-genkeypair", "-alias", "client", "-keystore", "client.jks", "-dname", "CN=client");
        keytool("-exportcert", "-alias", "server", "-keystore", "server.jks", "-file", "server.cer");
        keytool("-exportcert", "-alias", "client", "-keystore", "client.jks", "-file", "client.cer");
        // Each side trusts the other's exported certificate: the client trust store gets the
        // server certificate, and the server trust store gets the client certificate.
        keytool("-importcert", "-noprompt", "-alias", "server", "-keystore", "clientTrust.jks", "-file", "server.cer");
        keytool("-importcert", "-noprompt", "-alias", "client", "-keystore", "serverTrust.jks", "-file", "client.cer");

        server = new Server();
        ServerConnector plain = new ServerConnector(server);
        plain.setHost("127.0.0.1");
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(new File(dir, "server.jks").getPath());
        ssl.setKeyStorePassword("secret");
        ssl.setTrustStorePath(new File(dir, "serverTrust.jks").getPath());
        ssl.setTrustStorePassword("secret");
        // The TLS handshake fails unless the client presents a certificate found in
        // serverTrust.jks.
        ssl.setNeedClientAuth(true);
        HttpConfiguration httpsConf = new HttpConfiguration();
        // The false turns off the SNI host check, since clients connect by IP address and send no
        // host name.
        httpsConf.addCustomizer(new SecureRequestCustomizer(false));
        ServerConnector secure = new ServerConnector(server, new SslConnectionFactory(ssl, "http/1.1"),
                new HttpConnectionFactory(httpsConf));
        secure.setHost("127.0.0.1");
        server.addConnector(plain);
        server.addConnector(secure);
        WebAppContext webapp = Main.webApplication();
        // The callback servlet sits on the same context as the services, so bus replies reach the
        // same server on the plain port.
        webapp.addServlet(new ServletHolder(new Callback()), "/callback");
        server.setHandler(webapp);
        server.start();
        // The ports are read only after start, because connectors bind when the server starts.
        http = plain.getLocalPort();
        https = secure.getLocalPort();

        String bus = read(SoapContainerTest.class.getResourceAsStream("/ExistBUS.xml"));
        // Sets the http configuration as the bus configuration property for the rest of the class;
        // bus sets this property again and restores it for each bus it builds.
        System.setProperty(ExistBUS.CONFIG_PROPERTY, write("soap-ExistBUS-http.xml", bus.replace("127.0.0.1:8080", "127.0.0.1:" + http)));
        // client repository with the https sender presenting the client certificate
        File repo = new File(dir, "client");
        new File(repo, "modules").mkdirs();
        // Copies the addressing module from target/classes, so the build must have produced that
        // folder before the test runs.
        Files.copy(new File("target/classes/axis2-client/modules/addressing-1.6.4.mar").toPath(),
                new File(repo, "modules/addressing-1.6.4.mar").toPath());
        // These parameters are inserted just after the opening tag of the EBHTTPSTransportSender
        // element, pointing the sender at the client keystore and the client trust store.
        String twoWay = "<parameter name=\"2WAY_AUTH\">true</parameter>"
                + "<parameter name=\"KeystoreURL\">" + new File(dir, "client.jks").toURI() + "</parameter>"
                + "<parameter name=\"KeystorePassword\">secret</parameter><parameter name=\"KeyAliasPassword\">secret</parameter>"
                + "<parameter name=\"TrustKeystoreURL\">" + new File(dir, "clientTrust.jks").toURI() + "</parameter>"
                + "<parameter name=\"TrustKeystorePassword\">secret</parameter>";
        String client = read(SoapContainerTest.class.getResourceAsStream("/axis2-client/axis2.xml"))
                .replace("EBHTTPSTransportSender\">", "EBHTTPSTransportSender\">" + twoWay);
        Files.write(new File(repo, "axis2.xml").toPath(), client.getBytes(StandardCharsets.UTF_8));
        write("soap-ExistBUS-https.xml", bus.replace("http://127.0.0.1:8080/services", "https://127.0.0.1:" + https + "/services")
                .replace("127.0.0.1:8080", "127.0.0.1:" + http)
                .replace("target/classes/axis2-client/axis2.xml", new File(repo, "axis2.xml").getPath()));
    }

    @AfterClass
    public static void stop() throws Exception {
        // Removes the property set in start so later test classes do not inherit this class's
        // configuration.
        System.clearProperty(ExistBUS.CONFIG_PROPERTY);
        server.stop();
    }

    /**
     * Runs the keytool of the running JDK inside dir. Every command gets JKS and the store
     * password, and only -genkeypair also gets RSA, the key password and a two-day validity.
     */
    private static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + "/bin/keytool");
        for (String arg : args)
            cmd.add(arg);
        for (String arg : new String[] {"-storetype", "JKS", "-storepass", "secret"})
            cmd.add(arg);
        if (args[0].equals("-genkeypair"))
            for (String arg : new String[] {"-keyalg", "RSA", "-keypass", "secret", "-validity", "2"})
                cmd.add(arg);
        Process process = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = read(process.getInputStream());
        // waitFor comes after the output is fully read, so keytool cannot block on a full pipe.
        // The merged output becomes the failure message on a non-zero exit.
        assertEquals(out, 0, process.waitFor());
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("UTF-8");
    }

    /** writes a configuration file on the test classpath, returns its name */
    private static String write(String name, String text) throws Exception {
        // Writes into the classpath root folder of the test classes, so the bus finds the file by
        // its bare name; this requires classes in a directory, not a jar.
        Files.write(new File(new File(SoapContainerTest.class.getResource("/").toURI()), name).toPath(),
                text.getBytes(StandardCharsets.UTF_8));
        return name;
    }

    /** POSTs a SOAP 1.1 envelope to the service; returns status + " " + body */
    private static String soap(String header, String body) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + http + "/services/ExistBUS").openConnection();
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
        try (OutputStream out = con.getOutputStream()) {
            out.write(("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " + NS
                    + " xmlns:wsa=\"http://www.w3.org/2005/08/addressing\"><s:Header>" + header + "</s:Header><s:Body>"
                    + body + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8));
        }
        int code = con.getResponseCode();
        // For error statuses HttpURLConnection gives the body through getErrorStream, which may be
        // null, hence the empty fallback.
        InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
        return code + " " + (in == null ? "" : read(in));
    }

    /**
     * The MessageID is later stored as the correlation id, and the ReplyTo address is where the
     * one-way reply must be sent.
     */
    private static String wsa(String messageId, String replyTo) {
        return "<wsa:Action>urn:existbus:request</wsa:Action><wsa:MessageID>" + messageId + "</wsa:MessageID>"
                + "<wsa:ReplyTo><wsa:Address>" + replyTo + "</wsa:Address></wsa:ReplyTo>";
    }

    /** the stored reply-to address of a correlation id, or null */
    private static String stored(String id) throws Exception {
        DataSource ds = (DataSource) new InitialContext().lookup("jdbc/ExistDS");
        try (Connection conn = ds.getConnection();
                PreparedStatement stmt = conn.prepareStatement("SELECT REPLY_TO_ADDRESS, SERVICE, SYSTEM FROM TAB_CORRELATION WHERE CORRELATION_ID = ?")) {
            stmt.setString(1, id);
            ResultSet rs = stmt.executeQuery();
            // Joins the address, service and system with spaces, so one assertion can compare all
            // three columns.
            return rs.next() ? rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) : null;
        }
    }

    private static EBData data(String service, String routing, String data) throws Exception {
        EBData eb = new EBData();
        eb.setService(service);
        eb.setSystem("TEST");
        eb.setRouting(routing);
        eb.setData(data.getBytes(StandardCharsets.UTF_8));
        return eb;
    }

    /** a bus of the test on the given configuration file */
    private static ExistBUS bus(String file) throws Exception {
        // init runs while the property names the requested file; the previous value is put back
        // afterwards so other tests still see the value set in start.
        String before = System.getProperty(ExistBUS.CONFIG_PROPERTY);
        System.setProperty(ExistBUS.CONFIG_PROPERTY, file);
        try {
            ExistBUS bus = new ExistBUS("SOAPTEST");
            bus.init();
            return bus;
        } finally {
            System.setProperty(ExistBUS.CONFIG_PROPERTY, before);
        }
    }

    @Test
    public void inOutRequestGetsTheReplyAndBusErrorsTheFormattedFault() throws Exception {
        assertEquals("200 <?xml version='1.0' encoding='UTF-8'?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soapenv:Header/><soapenv:Body><eb:reply " + NS + " service=\"DUMMY\" system=\"T1\">hello</eb:reply></soapenv:Body></soapenv:Envelope>",
                soap("", "<eb:requestReply service=\"DUMMY\" system=\"T1\">hello</eb:requestReply>"));
        // An unknown service must produce a 500 fault whose faultstring and detail both carry the
        // bus error code and service name.
        String fault = soap("", "<eb:requestReply service=\"NOSUCH\" system=\"T1\">x</eb:requestReply>");
        assertTrue(fault, fault.startsWith("500 "));
        assertTrue(fault, fault.contains("<faultstring>EXISTBUS_SERVICE_NOT_FOUND [service=NOSUCH"));
        assertTrue(fault, fault.contains("<detail><eb:fault " + NS + "><eb:service>NOSUCH</eb:service><eb:message>EXISTBUS_SERVICE_NOT_FOUND"));
    }

    @Test
    public void inOnlyStoresTheCorrelationAndTheOneWayCallRepliesToTheStoredAddress() throws Exception {
        String callback = "http://127.0.0.1:" + http + "/callback";
        assertEquals("202 ", soap(wsa("urn:uuid:in-only-1", callback), "<eb:request service=\"DUMMY\" system=\"T2\">note</eb:request>"));
        // Axis2 acknowledges a request with a non-anonymous ReplyTo first and then runs it
        String row = null;
        // The update clause sleeps 100 ms after each lookup, so at most 100 tries bound the wait
        // to about ten seconds.
        for (int i = 0; i < 100 && row == null; i++, Thread.sleep(100))
            row = stored("urn:uuid:in-only-1");
        assertEquals(callback + " DUMMY T2", row);
        // without WS-Addressing headers the reply-to handler refuses the request before the bus
        String refused = soap("", "<eb:request service=\"DUMMY\" system=\"T2\">note</eb:request>");
        assertTrue(refused, refused.startsWith("500 ") && refused.contains("Error reading WSAddressing ReplyTo fields"));

        // The bus is built from the http configuration, so the outbound call goes to the plain
        // port.
        ExistBUS bus = bus("soap-ExistBUS-http.xml");
        try {
            // The body carries the correlation id. The assertions below check three things: the
            // reply reached the stored callback, its MessageID is that id, and the row is then
            // deleted.
            bus.request(data("WSCALL", "DUMMY", "urn:uuid:in-only-1"));
        } finally {
            bus.destroy();
        }
        // Waits up to ten seconds; on timeout sent is null and the contains call throws, which
        // fails the test.
        String sent = callbacks.poll(10, TimeUnit.SECONDS);
        assertTrue(sent, sent.contains("<wsa:MessageID>urn:uuid:in-only-1</wsa:MessageID>"));
        assertTrue(sent, sent.contains("<eb:request " + NS + " service=\"DUMMY\" system=\"TEST\">urn:uuid:in-only-1</eb:request>"));
        assertEquals("removed once replied", null, stored("urn:uuid:in-only-1"));
    }

    @Test
    public void outboundCallReachesTheOwnServiceAndFaultsGoThroughTheFaultFormatter() throws Exception {
        ExistBUS bus = bus("soap-ExistBUS-http.xml");
        try {
            assertEquals("ping", new String(bus.requestReply(data("WSCALL", "DUMMY", "ping")).getData(), StandardCharsets.UTF_8));
            // A fault from the called service comes back as data prefixed with FAULT, not as an
            // exception from requestReply.
            String fault = new String(bus.requestReply(data("WSCALL", "NOSUCH", "ping")).getData(), StandardCharsets.UTF_8);
            assertTrue(fault, fault.startsWith("FAULT EXISTBUS_SERVICE_NOT_FOUND [service=NOSUCH"));
        } finally {
            bus.destroy();
        }
    }

    @Test
    public void httpsSenderPresentsTheClientCertificate() throws Exception {
        // The same echo as over plain HTTP, but sent over TLS, which only succeeds if the sender
        // presents the client certificate the server demands.
        ExistBUS bus = bus("soap-ExistBUS-https.xml");
        try {
            assertEquals("over tls", new String(bus.requestReply(data("WSCALL", "DUMMY", "over tls")).getData(), StandardCharsets.UTF_8));
        } finally {
            bus.destroy();
        }
        URL store = new File(dir, "client.jks").toURI().toURL();
        try {
            // A wrong keystore password must fail construction with AuthSSLInitializationError,
            // and its message must name the store file.
            new AuthSSLProtocolSocketFactory(store, "wrong", "secret", store, "secret");
            fail("a store that cannot be read");
        } catch (AuthSSLInitializationError expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("client.jks"));
        }
    }

    /** points the cached configuration file name at another classpath file and reloads it */
    @SuppressWarnings("unchecked")
    private static void swapConfiguration(String name, String resource) throws Exception {
        ConfigurationCache cache = ConfigurationCache.instance();
        cache.discard(name);
        // ConfigurationCache keeps file names mapped to URLs in a private urls field. The cached
        // entry is discarded, the URL is replaced through reflection, and load then reads the new
        // resource.
        Field urls = ConfigurationCache.class.getDeclaredField("urls");
        urls.setAccessible(true);
        ((Map<String, URL>) urls.get(cache)).put(name, SoapContainerTest.class.getClassLoader().getResource(resource));
        cache.load(name);
    }

    @Test
    public void transactedServiceRunsInsideVTxM() throws Exception {
        String request = "<eb:requestReply service=\"TXDUM\" system=\"T3\">tx</eb:requestReply>";
        String refused = soap("", request);
        // With the shipped transactionManager.xml the manager cannot begin a transaction, so the
        // transacted service fails with a 500.
        assertTrue("the shipped dummy manager refuses to begin: " + refused, refused.startsWith("500 ") && refused.contains("Operation not supported"));

        Logger logger = Logger.getLogger(ContainerCommmons.class);
        Level level = logger.getLevel();
        TransactionsTest.Captured captured = new TransactionsTest.Captured();
        logger.addAppender(captured);
        // DEBUG is needed for the container's transaction messages to reach the captured appender.
        logger.setLevel(Level.DEBUG);
        swapConfiguration("transactionManager.xml", "jta/transactionManager.xml");
        try {
            String reply = soap("", request);
            assertTrue(reply, reply.startsWith("200 ") && reply.contains(">tx</eb:reply>"));
        } finally {
            // Restores the shipped configuration, appender and level even if the request fails, so
            // later tests see the original behaviour.
            swapConfiguration("transactionManager.xml", "transactionManager.xml");
            logger.removeAppender(captured);
            logger.setLevel(level);
        }
        // Takes the log line right after Starting Transaction. substring(21) then strips the 21
        // characters of "Started Transaction: ", leaving the transaction id that the commit line
        // must repeat.
        String begun = captured.lines.get(captured.lines.indexOf("Starting Transaction") + 1);
        assertTrue(begun, begun.matches("Started Transaction: [0-9A-F]+-[0-9A-F]+"));
        assertTrue(captured.lines.toString(), captured.lines.contains("Committing Transaction: " + begun.substring(21)));
        assertFalse(captured.lines.toString(), captured.lines.toString().contains("Rolling back"));
    }
}
