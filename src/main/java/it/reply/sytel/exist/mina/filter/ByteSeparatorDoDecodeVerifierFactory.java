/*
 * Builds a codec factory whose decoder and encoder both use a single separator byte taken from the
 * filter configuration. init must run before either getter; it creates one decoder and one
 * encoder, which are then returned for every session.
 */
package it.reply.sytel.exist.mina.filter;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.mina.filter.verifier.ByteSeparatorDoDecodeVerifierDecoder;
import it.reply.sytel.exist.mina.filter.verifier.ByteSeparatorDoDecodeVerifierEncoder;

import org.apache.log4j.Logger;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

public class ByteSeparatorDoDecodeVerifierFactory implements ProtocolCodecFactory,ExistFilter{

	private ProtocolEncoder encoder;
	private ProtocolDecoder decoder;
	
	 private static Logger log = EAILogger.getLogger(ByteSeparatorDoDecodeVerifierFactory.class); 


	@Override
	public void init(Configuration config) throws InitializationException {
		
		
			log.debug("Initializing ByteSeparatorDoDecodeVerifierFactory filter");
			
			
			// Defaults to number; any type other than number or char leaves the separator at 0.
			String separatorType = config.get("@separator-type", "number");
			
			byte byteSeparator = 0;
			
			if (separatorType.equals("number")){
				
				// The cast keeps the low eight bits, so 10 stays 10 and 266 also becomes 10.
				byteSeparator = (byte) config.getInteger("@byte-separator", 0);
			
			}else if(separatorType.equals("char")){
				
				// Takes the first byte of the value in the default charset, so "A" gives 65 and
				// the default "0" gives 48, not 0.
				byteSeparator = (byte) config.get("@byte-separator", "0").getBytes()[0];
			}
		
			log.debug("Byte Separator lenght for decode input message and encode output message: "+byteSeparator);
	
			log.debug("Creating "+"ByteSeparatorDoDecodeVerifierFactory decoder");
			decoder = new ByteSeparatorDoDecodeVerifierDecoder(byteSeparator);
			
			log.debug("Creating "+"ByteSeparatorDoDecodeVerifierFactory encoder");
			encoder = new ByteSeparatorDoDecodeVerifierEncoder(byteSeparator);



	}
	
	
	public ProtocolDecoder getDecoder(IoSession arg0) throws Exception {
		    return decoder;
	}

    public ProtocolEncoder getEncoder(IoSession arg0) throws Exception {
        return encoder;
    }
}
