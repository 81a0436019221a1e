package it.reply.sytel.exist.util.socket;

import it.reply.sytel.exist.log.EAILogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.log4j.Logger;

/**
 * Blocking I/O operations on regular TCP/IP Socket's streams.
 * No additional timeouts are set at socket level above those
 * already configured by the Socket constructor. 
 *
 */
public class TCPIPSocketRW implements SocketRW {

	// Class Logger
	private static final Logger logger = EAILogger.getLogger(TCPIPSocketRW.class);
	
	// Buffer Size for socket read operations
	protected static final int DEFAULT_READ_BUFFER_SIZE = 65535;
	
	// Private attributes
	private BufferedInputStream is;
	private BufferedOutputStream os;
	private long socketReadTimeout;
	
	  /**
	   * Constuctor for class TCPIPSocketRW
	   * @param aSocket Socket object under which these operation are executed
	   * @throws SocketRWException When unable to create socket I/O 
	   */
	public TCPIPSocketRW(Socket aSocket) throws SocketRWException {		
		// Get I/O Streams from socket
		try {
			is = new BufferedInputStream(aSocket.getInputStream());
			os = new BufferedOutputStream(aSocket.getOutputStream());
			// SO_TIMEOUT is captured once here; later changes on the socket are not seen by the
			// manual check in readBytes. 0 means no timeout.
			socketReadTimeout = aSocket.getSoTimeout();
		} catch (IOException exc) {
			logger.error("Error while creating I/O streams: " + exc, exc);
			throw new SocketRWException("Error while creating I/O streams: " + exc);
		}
	}		
	
    /**
    * Reads specified bytes from socket inputstream
    * @param size Number of bytes to be read
    * @return Byte Array containing Message Bytes read, or null when the read timeout expired
    * @throws SocketRWException On I/O error (network failure, Connection Abort, etc.)
    */
	public byte[] readBytes(int size) throws SocketRWException {		
		// A negative size throws NegativeArraySizeException; size 0 returns an empty array without
		// reading.
		byte[] result = new byte[size];
				
		try {
			int offset = 0;
			int toBeRead = size;
			long start = System.currentTimeMillis();
			while (toBeRead > 0) {
				// With SO_TIMEOUT set, a blocked read throws SocketTimeoutException, which leads
				// to a null return and discards any bytes already read.
				int bytesRead = is.read(result, offset, toBeRead);
				if (bytesRead > 0) {  // Bytes are available...
					offset += bytesRead;
					toBeRead -= bytesRead;
				}
				else if (bytesRead < 0) { // End of stream: the peer closed the connection
					throw new java.io.EOFException("End of stream after " + offset + " of " + size + " bytes");
				}
				else if (socketReadTimeout > 0) { // No bytes read...
					// Check timeout manually
					long stop = System.currentTimeMillis();
					// Measures total time since the first read, not time per read.
					if (stop - start > socketReadTimeout) {
						throw new SocketTimeoutException("Timeout expired");
					}
				}
			}
			return result;
		} catch (SocketTimeoutException exc){
			logger.warn("Socket read timeout expired: " + exc, exc);
			return null; // timeout on input stream read operation expired
		} catch (IOException exc) {
			logger.error("Error while reading from socket input stream: " + exc, exc);
			throw new SocketRWException("Error while reading from socket input stream: " + exc);
		}
	}

    /**
    * Writes specified bytes to socket outputstream
    * @param msg Byte Array containing Message Bytes to be written
    * @throws SocketRWException On I/O error (network failure, EOF, Connection Abort, 
    * send timeout expired, etc.)
    */
    public void writeBytes(byte[] msg) throws SocketRWException {
		this.writeBytes(msg, 0, msg.length);
    }
    
   /**
    * Writes specified bytes to socket outputstream
    * @param msg Byte Array containing Message Bytes to be written
    * @param offset Position of the offset data to write
    * @param length Number of bytes to be written to Message
    * @throws SocketRWException On I/O error (network failure, EOF, Connection Abort, 
    * send timeout expired, etc.)
    */
    public void writeBytes(byte[] msg, int offset, int length) throws SocketRWException {
		try {
			os.write(msg, offset, length);
			// Flushing here makes every write reach the socket before returning, since the stream
			// buffers otherwise.
			os.flush(); // always cleanly flush data to socket
		} catch (IOException exc) {
			logger.error("Error while writing to socket output stream: " + exc, exc);
			throw new SocketRWException("Error while writing to socket output stream: " + exc);
		}
    }
    
	/**
	* Terminates previously binded socket connection
	 */
    public void terminate() {
    	// If needed, close I/O streams
    	if (os != null) {
    		try {
				// Closing either socket stream also closes the socket; the output is closed first
				// so buffered bytes are flushed.
				os.close();
			} catch (IOException exc) {
				logger.warn("I/O error while closing socket output stream: " + exc);
			}
    	}
    	if (is != null) {
    		try {
				is.close();
			} catch (IOException exc) {
				logger.warn("I/O error while closing socket input stream: " + exc);
			}
    	}		
    }
    
}
