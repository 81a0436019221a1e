package it.reply.sytel.exist.util.socket;

import it.reply.sytel.exist.log.EAILogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.log4j.Logger;

/**
 * Blocking I/O operations on UDP Socket's streams.
 * No additional timeouts are set at socket level above those
 * already configured by the Socket constructor. 
 *
 */
public class UDPSocketRW implements SocketRW {

	// Class Logger
	private static final Logger logger = EAILogger.getLogger(UDPSocketRW.class);
	
	// Private attributes
	private DatagramSocket socket;
	/**
	 * Holds the unread rest of the last datagram; null means the next read receives a new
	 * datagram.
	 */
	private InputStream internalBufferedStream;
	protected SocketAddress targetAddress;
	
  /**
   * Constuctor for class UDPSocketRW
   * @param aSocket DatagramSocket object under which these operation are executed
   * @throws SocketRWException When unable to create socket I/O 
   */
	public UDPSocketRW(DatagramSocket aSocket) throws SocketRWException {		
		// A connected socket already knows its remote peer
		this.socket = aSocket;
		if (this.socket.isConnected()) {
			this.targetAddress = socket.getRemoteSocketAddress();
		}
	}
	
  /**
   * Alternative constuctor for class UDPSocketRW
   * @param aSocket DatagramSocket object under which these operation are executed
   * @param targetAddr SocketAddress of the remote peer from which the inbound request 
   * arrived: it's of type <code>SocketAddress</code> to allow this same class to be used 
   * for both Inet4 and Inet6 addresses
   */
	public UDPSocketRW(DatagramSocket aSocket, SocketAddress targetAddr)  {		
		this.socket = aSocket;
		this.targetAddress = targetAddr;
	}	

    /**
     * Reads specified bytes from socket inputstream.
     * The semantic of this operation is more similar to a Message Oriented read, 
     * rather than a Stream based read: the size argument is checked for consistency
     * against the configured Socket Buffer Size or the number of bytes read from
     * the last datagram.
     * To be safe, the heading bytes are NOT read in order to retrieve the message length.
     * Service Providers must carefully check that requested messages do not exceed
     * the socket's receive buffer size, to prevent message truncation on the socket
	   * @param size Number of bytes to be read
	   * @return Byte Array containing Message Bytes read
	   * @throws SocketRWException On I/O error (IOException raised by the underlying socket layer, 
     * message larger than the socket's receive buffer size)
	   */
	public byte[] readBytes(int size) throws SocketRWException {		
		try {
			// Check if the request message fits in socket's receive buffer
			int maxRxBufSize = this.socket.getReceiveBufferSize();
			// Uses the buffer size at call time; one datagram can be read in several pieces, each
			// no larger than this.
			if (size > maxRxBufSize) {
				throw new SocketRWException("The message is larger than the socket's configured receive buffer size");
			}
			// Check if a datagram is already available
			if (this.internalBufferedStream == null) {
			// Wait for new request datagram to become available
				byte[] buf = new byte[maxRxBufSize];
		    // The buffer matches the receive buffer size, so a longer datagram is truncated by
		    // receive.
		    DatagramPacket dgram = new DatagramPacket(buf, buf.length);
		    this.socket.receive(dgram);
		    // If I've created a non-connected Socket, save the remote 
		    // SocketAddress associated with the request datagram, to be used
		    // for sending any subsequent response datagrams.
		    if (!this.socket.isConnected()) {
		    	// On an unconnected socket replies go to the sender of the latest datagram,
		    	// overwritten on every receive.
		    	this.targetAddress = dgram.getSocketAddress();
		    }
		    
		    // Only the received length is exposed, not the whole buffer.
		    this.internalBufferedStream = new ByteArrayInputStream(dgram.getData(), 0, dgram.getLength());
			}
			byte[] result = new byte[size];
			int bytesRead = this.internalBufferedStream.read(result);
			// The unread remainder is discarded. A 10-byte datagram read as 4, 4, 4 fails on the
			// third read, dropping the last 2 bytes. A zero-length datagram makes read return -1.
			if (bytesRead < size) {
				// This should never happen if Service Provider correctly 
				// checks requested Message Sizes; the datagram is exhausted,
				// so the next read waits for a new one
				this.internalBufferedStream = null;
				throw new SocketRWException("Cannot read " + size + " bytes from the last received datagram");
			} else {
				// If all datagram data was consumed, force re-creation of a new one at 
				// next read operation; otherwise, simply keep data accumulated on local
				// buffer
				if (this.internalBufferedStream.available() == 0) 
					this.internalBufferedStream = null;
			}
			return result;
		} catch (SocketRWException exc) { 
			throw exc;
		} catch (SocketTimeoutException exc){
			logger.warn("Socket receive timeout expired: " + exc);
			// On timeout no datagram is buffered, so the next call waits for a new one.
			return null; // timeout on input stream read operation expired
		} catch (SocketException exc) {
			logger.error("Error while creating inbound datagram: " + exc, exc);
			throw new SocketRWException("Error while creating inbound datagram: " + exc);
		} catch (IOException exc) {
			logger.error("Error while receiving inbound datagram: " + exc, exc);
			throw new SocketRWException("Error while receiving inbound datagram: " + exc);
		} 
	}

    /**
    * Writes specified bytes to socket outputstream
    * @param msg Byte Array containing Message Bytes to be written
    * @throws SocketRWException On I/O error  (IOException raised by the underlying socket layer, 
    * message larger than the socket's send buffer size)
    */
    public void writeBytes(byte[] msg) throws SocketRWException {
		this.writeBytes(msg, 0, msg.length);
    }
    
   /**
    * Writes specified bytes to socket outputstream
    * @param msg Byte Array containing Message Bytes to be written
    * @param offset Position of the offset data to write
    * @param length Number of bytes to be written to Message
    * @throws SocketRWException On I/O error (IOException raised by the underlying socket layer, 
    * message larger than the socket's send buffer size)
    */
	public void writeBytes(byte[] msg, int offset, int length) throws SocketRWException {
		try {
			// Check if the response message fits in socket's send buffer
			int maxTXBufferSize = this.socket.getSendBufferSize();
			// The limit is the socket's current send buffer size, checked before any datagram is
			// built.
			if (length > maxTXBufferSize) {
				throw new SocketRWException("The message is larger than the socket's configured send buffer size");
			}
			
	    // targetAddress comes from the constructor or from the last received datagram.
	    DatagramPacket dgram = new DatagramPacket(msg, offset, length, this.targetAddress);
	    this.socket.send(dgram);
		} catch (SocketException exc) {
			logger.error("Error while creating outbound datagram: " + exc, exc);
			throw new SocketRWException("Error while creating outbound datagram: " + exc);
		} catch (IOException exc) {
			logger.error("Error while sending outbound datagram: " + exc, exc);
			throw new SocketRWException("Error while sending outbound datagram: " + exc);
		}
	}
    
	/**
	 * UDP is a stateless connection, hence there's no "terminate" necessary at this level
	 */
    public void terminate() {
    	// Nothing to do
    }
    
}
