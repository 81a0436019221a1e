/*
 * Builds one TLS context when constructed and hands out client sockets from its socket factory.
 * The constructor loads both stores through load, initialises key and trust manager factories with
 * the platform's default algorithms, and gives their managers to the context. Each createSocket
 * overload asks that shared context for a socket factory. The overload that takes connection
 * parameters uses a timed connect when a timeout is set.
 */
package it.reply.sytel.exist.axis2.transport.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * commons-httpclient socket factory for https with client authentication: the client key comes
 * from the key store, the trusted server certificates from the trust store (both JKS).
 * A store that cannot be read ends in an AuthSSLInitializationError.
 */
public class AuthSSLProtocolSocketFactory implements SecureProtocolSocketFactory {

    private final SSLContext sslContext;

    public AuthSSLProtocolSocketFactory(URL keystoreUrl, String keystorePassword, String keyPassword,
            URL truststoreUrl, String truststorePassword) {
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The store password only checks the store's integrity; keyPassword unlocks the
            // private key entries, so the two may differ.
            kmf.init(load(keystoreUrl, keystorePassword), keyPassword.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(load(truststoreUrl, truststorePassword));
            sslContext = SSLContext.getInstance("TLS");
            // A null random source lets the provider pick its default.
            sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        } catch (Exception exc) {
            // Any failure here, such as a bad URL, a wrong password or a corrupt store, ends up in
            // this error, with the exception's text appended to the message.
            throw new AuthSSLInitializationError("Cannot initialize the SSL context from " + keystoreUrl
                    + " and " + truststoreUrl + ": " + exc);
        }
    }

    private static KeyStore load(URL url, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        // try-with-resources closes the stream even when loading fails.
        try (InputStream in = url.openStream()) {
            keyStore.load(in, password.toCharArray());
        }
        return keyStore;
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return sslContext.getSocketFactory().createSocket(host, port, localAddress, localPort);
    }

    /**
     * Honours the connection timeout of the parameters (0: none).
     */
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
            HttpConnectionParams params) throws IOException {
        int timeout = params == null ? 0 : params.getConnectionTimeout();
        if (timeout == 0)
            return createSocket(host, port, localAddress, localPort);
        // The socket starts unconnected so that bind and the timed connect can run as separate
        // steps; with timeout 5000, connect waits up to 5 seconds.
        Socket socket = sslContext.getSocketFactory().createSocket();
        socket.bind(new InetSocketAddress(localAddress, localPort));
        socket.connect(new InetSocketAddress(host, port), timeout);
        return socket;
    }

    public Socket createSocket(String host, int port) throws IOException {
        return sslContext.getSocketFactory().createSocket(host, port);
    }

    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket; autoClose decides whether closing the TLS
        // socket also closes the underlying one.
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }
}
