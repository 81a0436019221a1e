/*
 * Splits the cumulative inbound stream into messages ended by a configured separator byte. Each
 * message is emitted without the separator as an ExistIoBufferWrapper.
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

public class ByteSeparatorDoDecodeVerifierDecoder extends
		CumulativeProtocolDecoder {

	private static Logger log = EAILogger
			.getLogger(ByteSeparatorDoDecodeVerifierDecoder.class);

	private byte separator;

	public ByteSeparatorDoDecodeVerifierDecoder(byte separator) {
		super();
		log.debug("Construct new SeparatorDoDecodeVerifierDecoder");
		this.separator = separator;
	}

	protected boolean doDecode(IoSession session, IoBuffer in,
			ProtocolDecoderOutput out) throws Exception {
		try{
			// The logging context is pushed and tagged here and popped in the finally block, so
			// every return restores it.
			NMDC.push();
			NMDC.setServer(MinaUtils.serverName);
			NMDC.setSubSystem("MINACONTAINER");
			
		log.debug("ByteSeparatorDoDecodeVerifierDecoder doDecode() call");

		// scan the readable bytes, consuming the message and its separator
		int start = in.position();
		int limit = in.limit();
		
		// Scans with absolute get(i), which does not move the position, until the first separator.
		for( int i = start; i< limit; i++ ) {
			
			byte b = in.get(i);

			if( b == separator) {
				log.debug("Find byte separator: '"+b+"'. Forwarding the message at position: "+i);
				
				int length = i - start;
				byte[] array = new byte[length];
				// Reads exactly the bytes before the separator, then moves the position past the
				// separator itself. For "AB|CD" with '|', this emits "AB" and leaves "CD"
				// buffered.
				in.get(array);
				in.position(i + 1);
				
				IoBuffer outBuffer = IoBuffer.allocate(length,false);
				outBuffer.put(array,0, length);
				
				out.write(new ExistIoBufferWrapper(outBuffer));
				return true;
			}
			
		}

		// No separator yet: nothing is consumed, and the cumulative decoder keeps the bytes until
		// more data arrives.
		return false;
		}finally{
			NMDC.pop();
		}
	}

}
