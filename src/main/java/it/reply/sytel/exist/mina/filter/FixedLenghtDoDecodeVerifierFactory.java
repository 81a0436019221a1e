/*
 * Builds a codec factory that pairs a decoder set up with a fixed buffer length and an encoder
 * that takes no settings. init must run before either getter, which otherwise return null; after
 * it, every session receives the same decoder and encoder instances.
 */
package it.reply.sytel.exist.mina.filter;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.mina.filter.verifier.FixedLenghtDoDecodeVerifierDecoder;
import it.reply.sytel.exist.mina.filter.verifier.FixedLenghtDoDecodeVerifierEncoder;

import org.apache.log4j.Logger;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

public class FixedLenghtDoDecodeVerifierFactory implements ProtocolCodecFactory,ExistFilter{

	private ProtocolEncoder encoder;
	private ProtocolDecoder decoder;
	
	 private static Logger log = EAILogger.getLogger(FixedLenghtDoDecodeVerifierFactory.class); 


	@Override
	public void init(Configuration config) throws InitializationException {
		
		
			log.debug("Initializing FixedLenghtDoDecodeVerifier filter");

			// A missing attribute defaults to 0 and is rejected below; the check refuses only 0,
			// so a negative length passes.
			int fixedBufferLenght = config.getInteger("@fixed-buffer-lenght", 0);
			
			if (fixedBufferLenght ==0){
				throw new InitializationException("The fixed lenght for empty buffer cant'be 0");
			}
		
				log.debug("Fixed lenght for decode input message: "+fixedBufferLenght);
				log.debug("Creating "+"FixedLenghtDoDecodeVerifier decoder");
				// Only the decoder receives the length; the encoder below is built without it.
				decoder = new FixedLenghtDoDecodeVerifierDecoder(fixedBufferLenght);
				
				log.debug("Creating "+"FixedLenghtDoDecodeVerifier encoder");
				encoder = new FixedLenghtDoDecodeVerifierEncoder();



	}
	
	
	public ProtocolDecoder getDecoder(IoSession arg0) throws Exception {
		    return decoder;
	}

    public ProtocolEncoder getEncoder(IoSession arg0) throws Exception {
        return encoder;
    }
}
