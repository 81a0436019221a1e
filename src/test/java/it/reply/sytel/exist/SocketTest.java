/*
 * Runs a request/reply round trip between a Receiver and a Transmitter on the loopback address,
 * over TCP and over UDP, and checks a TCP case where the peer closes without replying. The shared
 * exchange helper configures both ends from small XML elements. It runs receiveRequest and
 * sendReply on one background thread while the test thread sends the request. Payloads are 100
 * bytes of one repeated character, so each direction is checked byte for byte. The receiver's
 * phase is checked at each step: REQUEST_RECEIVED after the read, IDLE after the exchange and
 * STOPPED after terminate.
 */
package it.reply.sytel.exist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import it.reply.sytel.exist.socket.Packet;
import it.reply.sytel.exist.socket.SimplePacket;
import it.reply.sytel.exist.socket.receiver.Receiver;
import it.reply.sytel.exist.socket.receiver.ReceiverFactory;
import it.reply.sytel.exist.socket.receiver.ReceiverPhase;
import it.reply.sytel.exist.socket.receiver.ReceiverType;
import it.reply.sytel.exist.socket.receiver.SimpleInboundPacketHandler;
import it.reply.sytel.exist.socket.transmitter.SimpleOutboundPacketHandler;
import it.reply.sytel.exist.socket.transmitter.Transmitter;
import it.reply.sytel.exist.socket.transmitter.TransmitterException;
import it.reply.sytel.exist.socket.transmitter.TransmitterFactory;
import it.reply.sytel.exist.socket.transmitter.TransmitterType;

import java.io.ByteArrayInputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Node;

public class SocketTest {

    // The packet handlers read exactly 100 bytes
    private static byte[] bytes(char c) {
        // For example bytes('A') gives 100 bytes of value 65 and bytes('B') 100 bytes of 66, so a
        // request and a reply differ in every byte and a swapped direction fails the assertions.
        byte[] b = new byte[100];
        Arrays.fill(b, (byte) c);
        return b;
    }

    private static Node node(String xml) throws Exception {
        // Returns the root element of the parsed text, which is the form init takes on both the
        // receiver and the transmitter.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
    }

    private void exchange(ReceiverType rt, TransmitterType tt, int port) throws Exception {
        final Receiver rcv = ReceiverFactory.getReceiver(rt);
        // The receiver is initialised on the test thread before the background task starts, so the
        // configuration is in place before the transmitter sends.
        rcv.init(node("<r local-address='127.0.0.1' local-port='" + port + "' rx-timeout='10000'/>"));
        rcv.setPacketHandler(new SimpleInboundPacketHandler());
        ExecutorService ex = Executors.newSingleThreadExecutor();
        try {
            // receiveRequest blocks until the request arrives, so it runs on the executor; the
            // task returns the received packet so the test thread can check it after its own reply
            // has come back.
            Future<Packet> req = ex.submit(() -> {
                Packet p = rcv.receiveRequest();
                assertSame(ReceiverPhase.REQUEST_RECEIVED, rcv.getPhase());
                // This packet is what sendRequest below returns as its reply, as the check on
                // bytes('B') shows.
                rcv.sendReply(SimplePacket.createPacket(bytes('B')));
                return p;
            });
            Transmitter tx = TransmitterFactory.getTransmitter(tt);
            tx.init(node("<t remote-address='127.0.0.1' remote-port='" + port + "' rx-timeout='10000'/>"));
            tx.setPacketHandler(new SimpleOutboundPacketHandler());
            Packet reply = tx.sendRequest(SimplePacket.createPacket(bytes('A')));
            assertArrayEquals(bytes('B'), reply.getPayload());
            // The 10-second bound keeps a stuck receiver from hanging the test; a failure inside
            // the task, including its assertSame, surfaces here as an ExecutionException.
            assertArrayEquals(bytes('A'), req.get(10, TimeUnit.SECONDS).getPayload());
            assertSame(ReceiverPhase.IDLE, rcv.getPhase());
        } finally {
            // terminate and shutdownNow run even when an assertion fails, so a failed exchange
            // still stops the receiver and interrupts the background thread.
            rcv.terminate();
            ex.shutdownNow();
        }
        assertSame(ReceiverPhase.STOPPED, rcv.getPhase());
    }

    @Test
    public void tcpRequestAndReply() throws Exception {
        int port;
        // Port 0 lets the system pick a free port; the socket is closed before exchange so that
        // the receiver can bind that same port.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        exchange(ReceiverType.TCP_IP, TransmitterType.TCP_IP, port);
    }

    /**
     * The accepting thread closes the connection at once, so the transmitter gets no reply; the
     * test expects this to end as a TransmitterException, and the 20-second limit fails it if the
     * read hangs instead.
     */
    @Test(timeout = 20000, expected = TransmitterException.class)
    public void tcpPeerClosingWithoutReplyEndsTheRead() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> { try { s.accept().close(); } catch (Exception e) { } }).start();
            Transmitter tx = TransmitterFactory.getTransmitter(TransmitterType.TCP_IP);
            tx.init(node("<t remote-address='127.0.0.1' remote-port='" + s.getLocalPort() + "'/>"));
            tx.setPacketHandler(new SimpleOutboundPacketHandler());
            tx.sendRequest(SimplePacket.createPacket(bytes('A')));
        }
    }

    @Test
    public void udpRequestAndReply() throws Exception {
        int port;
        // The same free-port lookup as the TCP test, done with a datagram socket so the port is
        // free for UDP.
        try (DatagramSocket s = new DatagramSocket(0)) { port = s.getLocalPort(); }
        exchange(ReceiverType.UDP, TransmitterType.UDP, port);
    }
}
