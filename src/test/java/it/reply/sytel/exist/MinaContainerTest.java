/*
 * Starts Main in a child JVM and talks to its TCP socket container as a raw client. Port 21909
 * takes frames ended by LF, and port 21910 takes fixed-length requests. start waits until 21910
 * accepts a connection, and stop destroys the process and waits for it to exit. Replies are read
 * byte by byte up to the LF, or up to a known length, with a 10-second read timeout.
 */
package it.reply.sytel.exist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The TCP socket container as Main starts it on the shipped MinaContainer.xml: a plain client on
 * 127.0.0.1:21909 (frames end with LF) and 21910 (fixed length, 20 bytes).
 */
public class MinaContainerTest {

    private static Process main;

    /** Main in its own JVM, as the README starts it; its web, JMS and EJB ports are free ones. */
    @BeforeClass
    public static void start() throws Exception {
        // The child runs on the same java binary and class path as the test JVM.
        java.util.List<String> command = new java.util.ArrayList<String>(java.util.Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Dexist.server.name=EXIST1"));
        for (String port : new String[] {"exist.http.port", "exist.jms.port", "exist.ejbd.port"}) {
            // Binding to port 0 picks a free port, which is closed again at once, so it is only
            // known to be free at that moment.
            try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
                command.add("-D" + port + "=" + free.getLocalPort());
            }
        }
        command.add(Main.class.getName());
        main = new ProcessBuilder(command).inheritIO().start();
        // Up to 600 tries 100 ms apart, about one minute. If the port never opens, start still
        // returns, and the tests fail when they connect.
        for (int i = 0; i < 600; i++) {
            try (Socket probe = new Socket("127.0.0.1", 21910)) {
                return;
            } catch (java.io.IOException exc) {
                Thread.sleep(100);
            }
        }
    }

    @org.junit.AfterClass
    public static void stop() throws Exception {
        main.destroy();
        main.waitFor();
    }

    private static Socket connect(int port) throws Exception {
        Socket socket = new Socket("127.0.0.1", port);
        // A reply that never comes fails after 10 seconds instead of hanging the test.
        socket.setSoTimeout(10000);
        return socket;
    }

    /**
     * Sends the request with a trailing LF and reads until the next LF, which is not included in
     * the result. End of stream before it raises EOFException carrying the bytes read so far.
     */
    private static String frame(Socket socket, String request) throws Exception {
        OutputStream out = socket.getOutputStream();
        out.write((request + "\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0)
                throw new java.io.EOFException("closed after '" + reply + "'");
            reply.write(b);
        }
        return reply.toString("US-ASCII");
    }

    @Test
    public void framedRequestsReachTheBusAndErrorsComeBackAsTheErrorFrame() throws Exception {
        try (Socket socket = connect(21909)) {
            // Several frames go over one connection, so the container must keep it open between
            // requests.
            assertEquals("hello", frame(socket, "DUMMYDEFAULThello"));
            assertEquals("again", frame(socket, "DUMMYDEFAULTagain"));
            String error = frame(socket, "NOSUCDEFAULTx");
            // An unknown service is answered with an error frame that starts with ERR, the first
            // five characters of the request and the error code. The next frame on the same socket
            // must still work.
            assertTrue(error, error.startsWith("ERR NOSUC EXISTBUS_SERVICE_NOT_FOUND"));
            assertEquals("after the error", "ok", frame(socket, "DUMMYDEFAULTok"));
        }
    }

    @Test
    public void keepAliveIsAnsweredWithoutTheBus() throws Exception {
        try (Socket socket = connect(21909)) {
            assertEquals("PONG", frame(socket, "PING"));
            assertEquals("x", frame(socket, "DUMMYDEFAULTx"));
            assertEquals("BYE", frame(socket, "QUIT"));
            // After BYE the server closes the socket, so the next read returns -1.
            assertEquals("closed by the CloseStep", -1, socket.getInputStream().read());
        }
    }

    private static String fixed(Socket socket, String request, int replyLength) throws Exception {
        socket.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
        byte[] reply = new byte[replyLength];
        // read may return fewer bytes than asked for, so the loop keeps reading until all
        // replyLength bytes have arrived, and fails if the stream ends first.
        for (int n = 0, r; n < reply.length; n += r)
            if ((r = socket.getInputStream().read(reply, n, reply.length - n)) < 0)
                throw new java.io.EOFException();
        return new String(reply, StandardCharsets.US_ASCII);
    }

    @Test
    public void fixedLengthBindingAndTransactedService() throws Exception {
        try (Socket socket = connect(21910)) {
            // "DUMMYDEFAULT" is 12 characters plus 8 digits, 20 bytes in all, which matches the
            // fixed frame length of this port.
            assertEquals("12345678", fixed(socket, "DUMMYDEFAULT12345678", 8));
            // TXDUM is transacted: VTxM.begin runs before the bus, and the shipped dummy manager refuses it
            String error = "ERR TXDUM Operation not supported. If you need transaction, configure a different transaction manager";
            // The expected error's length is used as the reply length, since this port's reply is
            // read as a fixed count of bytes.
            assertEquals(error, fixed(socket, "TXDUMDEFAULT12345678", error.length()));
        }
    }
}
