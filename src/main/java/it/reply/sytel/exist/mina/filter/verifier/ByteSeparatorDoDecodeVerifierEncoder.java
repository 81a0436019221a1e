/*
 * Frames outbound messages for the separator protocol. It copies the wrapped buffer's bytes into a
 * new buffer and appends the separator byte unless the wrapper asks to skip that step. The input
 * must be an ExistIoBufferWrapper, or the casts throw.
 */
package it.reply.sytel.exist.mina.filter.verifier;

import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.log.NMDC;
import it.reply.sytel.exist.mina.container.ExistIoBufferWrapper;
import it.reply.sytel.exist.mina.container.MinaUtils;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class ByteSeparatorDoDecodeVerifierEncoder implements ProtocolEncoder{

	private static Logger log = EAILogger.getLogger(ByteSeparatorDoDecodeVerifierEncoder.class);

	private byte separator;

	public ByteSeparatorDoDecodeVerifierEncoder(byte separator) {
		super();
		log.debug("Construct new ByteSeparatorDoDecodeVerifierEncoder");
		this.separator = separator;
		log.debug("Separator: '"+this.separator+"'");
	}
	
	public void dispose(IoSession session) throws Exception {
	}

	public void encode(IoSession session, Object in, ProtocolEncoderOutput out)
			throws Exception{
		try{
			// The logging context is set here and popped in finally on every exit.
			NMDC.push();
			NMDC.setServer(MinaUtils.serverName);
			NMDC.setSubSystem("MINACONTAINER");
			
		log.debug("ByteSeparatorDoDecodeVerifierEncoder encode() call");
		log.debug("Encoding message: "+((ExistIoBufferWrapper)in).getInnerBuffer() + " instance of ExistIoBufferWrapper: "+(in instanceof ExistIoBufferWrapper));
		
		IoBuffer outBuff = IoBuffer.allocate(((ExistIoBufferWrapper)in).getInnerBuffer().limit());
		// Auto-expand leaves room for the separator, since the initial capacity equals only the
		// inner buffer's limit.
		outBuff.setAutoExpand(true);
		// Copies from the inner buffer's position to its limit and advances that position.
		outBuff.put(((ExistIoBufferWrapper)in).getInnerBuffer());
		
		//check the encoding elaboration
		if (!((ExistIoBufferWrapper)in).hasToSkipEncoderElaboration()) {
			outBuff.put(separator);
		} else {
			log.debug("ExistIoBufferWrapper has to skip encoding. Only conversion from IoBuffer to IoBufferWrapper is performed");
		}

		// The flip inside this log call prepares the buffer for writing. It runs whatever the log
		// level, so moving or removing the call would write an unflipped buffer.
		log.debug("Encoded message" + outBuff.flip());

		out.write(outBuff);
	}finally{
		NMDC.pop();
	}	
	}


}
