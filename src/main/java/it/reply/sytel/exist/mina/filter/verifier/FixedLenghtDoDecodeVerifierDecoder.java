/*
 * Waits until at least the configured number of bytes has built up, then forwards every buffered
 * byte as one ExistIoBufferWrapper message.
 */
package it.reply.sytel.exist.mina.filter.verifier;

import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.log.NMDC;
import it.reply.sytel.exist.mina.container.ExistIoBufferWrapper;
import it.reply.sytel.exist.mina.container.MinaUtils;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class FixedLenghtDoDecodeVerifierDecoder extends CumulativeProtocolDecoder{

	private static Logger log = EAILogger.getLogger(FixedLenghtDoDecodeVerifierDecoder.class);

	private int fixedBufferLenght;

	public FixedLenghtDoDecodeVerifierDecoder(int bufferLength) {
		super();
		log.debug("Construct new FixedLenghtDoDecodeVerifierDecoder");
		this.fixedBufferLenght = bufferLength;
	}

	protected boolean doDecode(IoSession session, IoBuffer in,
			ProtocolDecoderOutput out) throws Exception{
		try{
			NMDC.push();
			NMDC.setServer(MinaUtils.serverName);
			NMDC.setSubSystem("MINACONTAINER");
			

		// Returning false keeps the bytes in the cumulative buffer until more data arrives.
		if( in.remaining() < this.fixedBufferLenght ) {
			return false;
		}else{
			log.debug("Input message legth:  reached fixed Buffer lenght :" + this.fixedBufferLenght + ". Forwarding the message");

			// Copies all remaining bytes, not just the fixed length: with length 10 and 14 bytes
			// buffered, the message holds 14 bytes.
			IoBuffer outBuffer = IoBuffer.allocate(in.remaining(),false); 
			// Reading through the underlying ByteBuffer advances the input position, which marks
			// the bytes as consumed.
			outBuffer.put(in.buf());

			out.write(new ExistIoBufferWrapper(outBuffer));
			return true;

		}
		}finally{
			NMDC.pop();
}
	}


}
