package it.reply.sytel.exist.util.socket;

/**
 * Interface for socket I/O operations
 *
 */
public interface SocketRW {
  
  /**
  * Reads specified bytes from socket inputstream
  * @param size Number of bytes to be read
  * @return Byte Array containing Message Bytes read
  * @throws SocketRWException On I/O error (network failure, EOF, Connection Abort, 
  * receive timeout expired, etc.)
  */
 public byte[] readBytes(int size) throws SocketRWException;    
  
 /**
  * Writes specified bytes to socket outputstream
  * @param msg Byte Array containing Message Bytes to be written
  * @throws SocketRWException On I/O error (network failure, EOF, Connection Abort, 
  * send timeout expired, etc.)
  */
 public void writeBytes(byte[] msg) throws SocketRWException;
 
 /**
  * Writes specified bytes to socket outputstream
  * @param msg Byte Array containing Message Bytes to be written
  * @param offset Position of the offset data to write
  * @param length Number of bytes to be written to Message
  * @throws SocketRWException On I/O error (network failure, EOF, Connection Abort, 
  * send timeout expired, etc.)
  */
public void writeBytes(byte[] msg, int offset, int length) throws SocketRWException;
 
 /**
  * Terminates previously binded socket connection
  */
 public void terminate();
 
}
