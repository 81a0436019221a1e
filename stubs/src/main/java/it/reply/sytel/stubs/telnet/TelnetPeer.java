package it.reply.sytel.stubs.telnet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for a telnet server on 127.0.0.1: prompts "login: " and "Password: ", then the shell
 * prompt "$ ". Each command line is echoed back, followed by its output ("echo X" gives X, anything
 * else gives "unknown command: ...") and a new prompt. Option negotiation sent by the client
 * (IAC WILL/WONT/DO/DONT and sub-negotiations) is read and ignored; "exit" closes the session.
 */
public class TelnetPeer implements AutoCloseable {

    public static final String PROMPT = "$ ";

    private final ServerSocket server;
    private final String user;
    private final String password;

    public TelnetPeer(String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::acceptLoop, "telnet-peer");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                session(s.getInputStream(), s.getOutputStream());
            } catch (IOException ignored) {
                // closed or dropped
            }
        }
    }

    private void session(InputStream in, OutputStream out) throws IOException {
        write(out, "login: ");
        String u = readLine(in);
        write(out, "Password: ");
        String p = readLine(in);
        if (u == null || p == null || !u.equals(user) || !p.equals(password)) {
            write(out, "\r\nLogin incorrect\r\n");
            return;
        }
        write(out, "\r\n" + PROMPT);
        String cmd;
        while ((cmd = readLine(in)) != null && !cmd.equals("exit")) {
            String result = cmd.startsWith("echo ") ? cmd.substring(5) : "unknown command: " + cmd;
            write(out, cmd + "\r\n" + result + "\r\n" + PROMPT);
        }
    }

    private static void write(OutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /** One line up to "\n", with telnet commands, CR and NUL left out; null at end of stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == 255) {
                int c = in.read();
                if (c >= 251 && c <= 254) {
                    in.read();
                } else if (c == 250) {
                    int prev = 0, x;
                    while ((x = in.read()) != -1 && !(prev == 255 && x == 240)) {
                        prev = x;
                    }
                } else if (c == 255) {
                    line.write(255);
                }
            } else if (b == '\n') {
                return line.toString(StandardCharsets.ISO_8859_1);
            } else if (b != '\r' && b != 0) {
                line.write(b);
            }
        }
        return null;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
