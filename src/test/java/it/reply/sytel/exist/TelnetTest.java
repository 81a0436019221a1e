/*
 * Logs in with TelnetAccess to a local TelnetPeer stub and runs commands through sendCommand. Each
 * test starts a fresh peer that accepts user tester with its own password, and config builds the
 * access settings from an XML element holding the peer's port, a ready-prompt pattern and a
 * telnetlogin Login. stop disconnects any access that was created and always closes the peer.
 */
package it.reply.sytel.exist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import it.reply.sytel.exist.util.shell.TelnetAccess;
import it.reply.sytel.exist.util.shell.TelnetAccessException;
import it.reply.sytel.stubs.telnet.TelnetPeer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Node;

/** TelnetAccess login and sendCommand against the TelnetPeer stub on 127.0.0.1. */
public class TelnetTest {

    private TelnetPeer peer;
    private TelnetAccess access;

    @Before
    public void startPeer() throws Exception {
        peer = new TelnetPeer("tester", "secret");
    }

    @After
    public void stop() throws Exception {
        // access stays null when the test ended before createInstance returned, and then only the
        // peer is closed.
        if (access != null) {
            access.disconnect();
        }
        peer.close();
    }

    private Node config(String password) throws Exception {
        // readyPrompt is the regular expression \$ $, a literal "$" and a space at the end of the
        // output; the password is the only part that varies between the tests.
        String xml = "<TelnetAccess hostname='127.0.0.1' port='" + peer.getPort() + "' readyPrompt='\\$ $'>"
                + "<Login type='telnetlogin' username='tester' password='" + password + "' timeout='5000'/>"
                + "</TelnetAccess>";
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    @Test
    public void loginAndSendCommandReturnPeerOutput() throws Exception {
        access = TelnetAccess.createInstance(config("secret"));
        access.connect();
        // Per the bogus case, the third argument is a pattern that marks an error; with no
        // patterns given, only the echoed text comes back.
        assertEquals("hello world", access.sendCommand("echo hello world", null, null, 5000));
        assertEquals("second", access.sendCommand("echo second", "second", "unknown", 5000));
        try {
            // The peer's reply to an unknown command matches the error pattern, so sendCommand is
            // expected to throw.
            access.sendCommand("bogus", null, "unknown command", 5000);
            fail("error pattern not detected");
        } catch (TelnetAccessException expected) {
        }
    }

    @Test
    public void wrongPasswordNeverReachesReadyPrompt() throws Exception {
        access = TelnetAccess.createInstance(config("wrong"));
        try {
            // With the wrong password the ready prompt is never reached, and connect is expected
            // to throw rather than return.
            access.connect();
            fail("connected with a wrong password");
        } catch (TelnetAccessException expected) {
        }
    }
}
