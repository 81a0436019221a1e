package it.reply.sytel.exist.data.providers;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.log.EAILogger;
import it.reply.sytel.exist.util.bin.Dump;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This is the Change Encoding ODPOperator. It modify the encoding of an input
 * field.
 * 
 * The source-field-id and target-field-id properties allows to read from a
 * field and write to another one.
 * 
 * <operator type="change-encoding" source-encoding="IBM1047" target-encoding="UTF8" target-field-id="field1"/>
 */
public class ChangeEncodingODPOperator implements ODPOperator {

	private static Logger logger = EAILogger
			.getLogger(ChangeEncodingODPOperator.class);

	/**
	 * Both encodings are optional; a null value means the platform default charset for that side.
	 */
	private String sourceEncoding;
	private String targetEncoding;

	private String sourceFieldID;
	private String targetFieldID;

	public void init(Configuration configNode) throws InitializationException {
		if (logger.isDebugEnabled()) {
			logger.debug("SubStringODPOperator::init");
		}

		try {
			sourceEncoding = configNode.get("@source-encoding", null); // Get the source encoding, if it is present
			targetEncoding = configNode.get("@target-encoding", null); // Get the target encoding, if it is present
			targetFieldID = configNode.get("@target-field-id"); // Get the Target Field ID
			sourceFieldID = configNode.get("@source-field-id"); // Get the Source Field ID

		} catch (Exception exc) {
			logger.error("Can't initialize ChangeEncoding Operator", exc);
			throw new InitializationException(
					"Can't initialize ChangeEncoding Operator", exc);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("ChangeEncodingODPOperator::init. source-encoding: '"
					+ sourceEncoding + "', target-encoding: '" + targetEncoding
					+ "'");
		}

	}

	/**
	 * The main evaluate entry point.
	 * 
	 * @param fieldMap
	 *            The field map
	 */
	public void evaluate(Map fieldMap) {
		// Get the orginal value
		Object obj = fieldMap.get(sourceFieldID);
		// When the source field is absent, nothing is written and the target field is left as it
		// was.
		if (obj != null) {
			ODPField odpField = (ODPField) obj;

			byte[] input = new byte[0];
			// Stays empty if conversion fails, so the target is then overwritten with zero bytes.
			byte[] result = new byte[0];

			try {
				input = odpField.asBytes();

				String stringValue;

				if (sourceEncoding != null) {
					// The encoding names are not checked in init; an unsupported name fails here
					// on every call.
					stringValue = new String(input, sourceEncoding);
				} else {
					stringValue = new String(input);
				}

				if (targetEncoding != null) {
					// The byte count can change. For example, a character that takes two bytes in
					// UTF-8 takes one byte in ISO-8859-1.
					result = stringValue.getBytes(targetEncoding);
				} else {
					result = stringValue.getBytes();
				}

			} catch (Exception exc) {
				// Only logged; the empty result is still written to the target below.
				logger.error("ChangeEncodingODPOperator error: "
						+ sourceEncoding + "', target-encoding: '"
						+ targetEncoding + "'", exc);
			}

			ODPField targetField = new BytesBasedODPField(result); // The converted field
			fieldMap.put(targetFieldID, targetField); // Put the converted field to the target field-map

			if (logger.isDebugEnabled()) {
				StringBuffer logMsg = new StringBuffer(
						"ChangeEncodingODPOperator::evaluate\nInput:\n");
				Dump dumpIn = new Dump(input);
				logMsg.append(dumpIn.toString());

				logMsg.append("\nOutput:\n");
				Dump dumpOut = new Dump(result);
				logMsg.append(dumpOut.toString());

				logger.debug(logMsg);
			}
		}
	}
}
