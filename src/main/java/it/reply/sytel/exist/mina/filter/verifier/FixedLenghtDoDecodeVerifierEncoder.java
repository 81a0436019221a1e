/*
 * Unwraps an outbound ExistIoBufferWrapper and writes its inner buffer unchanged, adding no
 * framing. The logging context is pushed first and popped in finally.
 */
package it.reply.sytel.exist.mina.filter.verifier;

import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.log.NMDC;
import it.reply.sytel.exist.mina.container.ExistIoBufferWrapper;
import it.reply.sytel.exist.mina.container.MinaUtils;

import org.apache.log4j.Logger;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class FixedLenghtDoDecodeVerifierEncoder extends ProtocolEncoderAdapter{

	private static Logger log = EAILogger.getLogger(FixedLenghtDoDecodeVerifierEncoder.class);

	public void dispose(IoSession session) throws Exception {
	}

	public void encode(IoSession session, Object in, ProtocolEncoderOutput out)
			throws Exception {
		try{
			NMDC.push();
			NMDC.setServer(MinaUtils.serverName);
			NMDC.setSubSystem("MINACONTAINER");
			

		log.debug("Encoding message."+in.getClass());
		// Any other message type fails this cast; the wrapper's skip flag is not consulted here.
		out.write(((ExistIoBufferWrapper)in).getInnerBuffer());
		
		}
		finally{
			NMDC.pop();
		}		
	}


}
