package it.reply.sytel.exist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.reply.sytel.exist.j2ee.web.security.DataFromCheck;
import it.reply.sytel.exist.j2ee.web.security.UserRegistry;
import it.reply.sytel.exist.j2ee.web.security.log.SecurityLog;
import it.reply.sytel.exist.log.EAILogger;

import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.HttpCookie;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.log4j.WriterAppender;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The shipped web application (webapp/, as Main serves it) in a Jetty on a free port. */
public class WebApplicationTest {

    /**
     * Shared by all tests and never emptied, so each check looks for its own text with contains.
     */
    private static final StringWriter LOG = new StringWriter();
    private static Server server;
    private static WebAppContext webapp;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        EAILogger.getLogger(WebApplicationTest.class);
        Logger web = Logger.getLogger("it.reply.sytel.exist.j2ee.web");
        // EAILogger loads the log4j configuration first, which must attach an appender named web
        // to this logger; the extra appender reuses its layout.
        web.addAppender(new WriterAppender(web.getAppender("web").getLayout(), LOG));
        // Port 0 asks the OS for a free port; the real port is read from the first connector once
        // the server has started.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        webapp = Main.webApplication();
        server.setHandler(webapp);
        server.start();
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static HttpClient client(String localAddress) throws Exception {
        HttpClient client = new HttpClient();
        client.setBindAddress(new InetSocketAddress(localAddress, 0));
        client.start();
        return client;
    }

    /** FORM login from the protected page; answers the page the client ends on. */
    private static String login(HttpClient client, String user) throws Exception {
        // Requesting the protected page first opens a session and sends the client to the login
        // form. The POST then sends the password, the user name plus 01. The method returns the
        // body of the page the client finally receives.
        client.GET(base + "/secure/index.html");
        return client.POST(base + "/j_security_check").param("j_username", user).param("j_password", user + "01")
            .send().getContentAsString();
    }

    private static HttpSession session(HttpClient client) {
        // Maps the client's JSESSIONID cookie to the server-side session; getId turns the cookie
        // value into the id the handler looks up. Returns null when the client has no such cookie.
        SessionHandler sessions = webapp.getSessionHandler();
        for (HttpCookie cookie : client.getCookieStore().get(URI.create(base)))
            if (cookie.getName().equals("JSESSIONID"))
                return sessions.getSession(sessions.getSessionIdManager().getId(cookie.getValue()));
        return null;
    }

    @Test
    public void aUserIsLetInFromOneClientAtATimeUntilItsSessionEnds() throws Exception {
        HttpClient first = client("127.0.0.1");
        HttpClient second = client("127.0.0.2");
        try {
            // A successful login stores the user and the application name in the session.
            assertTrue(login(first, "alice").contains("secure area"));
            HttpSession session = session(first);
            assertEquals("alice", session.getAttribute("IB_REMOTE_USER"));
            assertEquals("ExistBUS", session.getAttribute("IB_REMOTE_APPLICATION"));

            // the same user from another address is sent to the login page with the first address
            String page = login(second, "alice");
            // The same user from a second address is refused, with the first address in the
            // message, while the first client stays in.
            assertTrue(page, page.contains("ExistBUS login") && page.contains("User already logged in from 127.0.0.1"));
            assertTrue(first.GET(base + "/secure/index.html").getContentAsString().contains("secure area"));
            // the registry's line carries the request's keys of both log filters
            String log = LOG.toString();
            assertTrue(log, log.contains("USER=alice") && log.contains("REMOTE_ADDR=127.0.0.2 ")
                && log.contains("APP_CLIENT=ExistBUS") && log.contains("REM_USER=alice REMOTE_ADDRESS=127.0.0.2-"));

            // a session that ends frees the user
            session.invalidate();
            // Invalidating the session removes the user from the registry, so the second client
            // can now log in.
            assertFalse(UserRegistry.getUserRegistry().userInRegistryApp("alice", "ExistBUS"));
            assertTrue(login(second, "alice").contains("secure area"));
        } finally {
            // Stopping both clients in finally keeps their threads from outliving the test.
            first.stop();
            second.stop();
        }
    }

    @Test
    public void dispatcherForwardsMappedUrisAndAnswersOthersWithAnError() throws Exception {
        HttpClient client = client("127.0.0.1");
        try {
            // A mapped URI is forwarded to its page and an unmapped one gets 404. The login page
            // reached this way carries no already-logged-in warning.
            assertTrue(client.GET(base + "/dispatch/home").getContentAsString().contains("Secure area"));
            assertEquals(404, client.GET(base + "/dispatch/nothing").getStatus());
            String login = client.GET(base + "/dispatch/login").getContentAsString();
            assertTrue(login, login.contains("ExistBUS login") && !login.contains("already logged in"));
        } finally {
            client.stop();
        }
    }

    @Test
    public void securityLogWritesItsLineAndRequestsWithoutSessionPassTheRegistry() throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user", "carol");
        // logAction writes one line with the action, the result and each parameter as a key-value
        // pair to the web logger captured in LOG.
        SecurityLog.logAction("login", SecurityLog.RESULT_OK, params);
        assertTrue(LOG.toString(), LOG.toString().contains("login - END_OK - Parameters:{key 'user'-value 'carol'}"));

        // A dynamic proxy implements HttpServletRequest with two answers, a remote user and an
        // address. Every other method, getSession included, returns null.
        HttpServletRequest noSession = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { HttpServletRequest.class },
            (proxy, method, args) -> method.getName().equals("getRemoteUser") ? "carol"
                : method.getName().equals("getRemoteAddr") ? "127.0.0.9" : null);
        // Two rounds show that a request without a session does not leave a registry entry that
        // would block the next one; each check is consistent and reports an empty IP.
        for (int i = 0; i < 2; i++) {
            DataFromCheck check = UserRegistry.getUserRegistry().checkRegistry(noSession, "other");
            assertTrue(check.isStatoConsistente());
            assertEquals("", check.getIp());
        }
    }
}
