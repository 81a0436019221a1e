/*
 * A step that answers the peer by encoding a configured text with a configured charset and writing
 * it to the session inside an ExistIoBufferWrapper. The wrapper carries the skip flag that the
 * separator encoder checks before appending its separator.
 */
package it.reply.sytel.exist.mina.filter.protocol.condition.step;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.ConfigurationException;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.mina.container.ExistIoBufferWrapper;
import it.reply.sytel.exist.mina.container.MinaException;
import it.reply.sytel.exist.mina.filter.protocol.condition.StringMatchCondition;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.session.IoSession;

public class ReplyStep implements ConditionStep {

	private static Logger log = EAILogger
			.getLogger(StringMatchCondition.class);
	
	private String name;
	private String responseMessage;
	private String encoding;
	private boolean skipEncoding;
	
	public void init(Configuration config) throws InitializationException {
		try {
			this.name = config.get("@name");
			log.debug("Initializing ReplyStep: '" + this.name + "'");
			this.responseMessage = config.get("@message");
			// Unlike StringMatchCondition, no default charset is supplied here.
			this.encoding = config.get("@encoding");
			// When true, the outgoing wrapper asks the separator encoder to write the bytes
			// without appending the separator; defaults to false.
			this.skipEncoding = config.getBoolean("@skip-encoder-elaboration",false);
		} catch (ConfigurationException ce) {
			throw new InitializationException(
					"Error in managing StringMatchCondition configuration", ce);
		}

	}

	public void execute(IoFilter.NextFilter nextFilter, IoSession session, Object message)
			throws MinaException {
		log.debug("Executing ReplyStep: '" + this.name + "'");

		try {
			Charset charset = Charset.forName(this.encoding);
			CharsetEncoder encoder = charset.newEncoder();
			
			// Heap buffer whose initial capacity is the message's character count; it grows as needed.
			IoBuffer outBuffer = IoBuffer.allocate(this.responseMessage.length(),false);
			// Auto-expand is needed because the initial capacity counts characters; for example,
			// "è" is 1 character but 2 bytes in UTF-8.
			outBuffer.setAutoExpand(true);
			outBuffer.putString(this.responseMessage, encoder);
			
			log.debug("Sending Message: '" + this.responseMessage + "'");
			
			session.write(new ExistIoBufferWrapper(outBuffer,this.skipEncoding));
		} catch( Exception e) {
			throw new MinaException("Error in execting Step: '" + this.name + "'",e);
		}

	}


}
