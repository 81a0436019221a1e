/*
 * Extracts a field from a MINA IoBuffer at a configured offset, either as decoded text or as raw
 * bytes. init reads @api and the shared parameters @field-position, @field-length and
 * @character-set, then stores the matching public getter in theApi by reflection. evaluateField
 * invokes that getter for each MinaIoBufferInputDataProvider. Both getters move the buffer's
 * position, so a read changes the buffer it was given, and a later reader of the same buffer
 * starts where this one stopped.
 */
package it.reply.sytel.exist.data.providers.mina;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.data.providers.BytesBasedODPField;
import it.reply.sytel.exist.data.providers.FieldGetter;
import it.reply.sytel.exist.data.providers.InputDataProvider;
import it.reply.sytel.exist.data.providers.ODPField;
import it.reply.sytel.exist.data.providers.ObjectDataProviderException;
import it.reply.sytel.exist.data.providers.StringBasedODPField;
import it.reply.sytel.exist.log.EAILogger;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;

/**
 *  This is an IoBuffer field getter.
 *  This getter can get information from MinaIoBufferInputDataProvider
 *  Check the configuration parameters for more details.
 *  @see MinaIoBufferInputDataProvider
 */

public class MinaIoBufferFieldGetter implements FieldGetter {
	private static Logger	logger				= EAILogger
														.getLogger(MinaIoBufferFieldGetter.class);
	/**
	 * Null until init succeeds; shared by all calls through evaluateField.
	 */
	private Method			theApi;										// holder
																			// for
																			// getter
																			// method
	// Parameters, same for each API
	private int				position			= 0;
	/**
	 * Both default to 0 and apply to whichever API init selects; getFixedPositionByteArray ignores
	 * length.
	 */
	private int				length				= 0;
	private String			characterSet		= null;

	public void init(Configuration configNode) throws InitializationException {
		logger.debug("MinaIoBufferFieldGetter::init");
		try {
			String ioBufferApi = configNode.get("@api");
			ioBufferApi = ioBufferApi.toUpperCase();

			// Get common parameters
			position = configNode.getInteger("@field-position", 0);
			length = configNode.getInteger("@field-length", 0);
			// The name is resolved only by Charset.forName at read time. An unknown charset
			// therefore fails inside getFixedPositionField, where evaluateField logs it and
			// returns null, not in init.
			characterSet = configNode.get("@character-set", "UTF-8"); //defaults to UTF-8

			// Find matching API and set according getter afterwards
			final Class[] parameterTypes = { MinaIoBufferInputDataProvider.class };

			// getMethod needs these getters to be public and to take exactly one
			// MinaIoBufferInputDataProvider.
			if (ioBufferApi.equals("GET_FIXED_POSITION_FIELD"))
				theApi = this.getClass().getMethod("getFixedPositionField", parameterTypes);
			if (ioBufferApi.equals("GET_FIXED_POSITION_ARRAY_FIELD"))
				theApi = this.getClass().getMethod("getFixedPositionByteArray", parameterTypes);

			// An unknown @api leaves theApi null. The exception is caught below and rethrown
			// wrapped in InitializationException, as is any reflection failure.
			if (theApi == null)
				throw new ObjectDataProviderException("Invalid value for @api: " + ioBufferApi);

		}
		catch (Exception exc) {
			logger.error("Can't initialize EBDataFieldGetter", exc);
			throw new InitializationException("Can't initialize EBDataFieldGetter", exc);
		}

	}

	/**
	 * Returns null for a provider of another type, when init set no method, or when the getter
	 * throws; errors are logged, never propagated.
	 */
	public ODPField evaluateField(InputDataProvider inputDataProvider) {
		try {
			if (!(inputDataProvider instanceof MinaIoBufferInputDataProvider))
				return null;

			if (theApi == null)
				return null;

			MinaIoBufferInputDataProvider minaIoBufferInputDataProvider = (MinaIoBufferInputDataProvider) inputDataProvider;

			Object args[] = { minaIoBufferInputDataProvider };
			return (ODPField) theApi.invoke(this, args);

		}
		catch (Exception exc) {
			logger.error("Can't evaluate IoBuffer method '" + theApi.getName() + "'", exc);
		}
		return null;

	}

	// GET_FIXED_POSITION_FIELD
	public ODPField getFixedPositionField(MinaIoBufferInputDataProvider inputDataProvider)
			throws Exception {
		IoBuffer inputBuffer = inputDataProvider.getIoBuffer();

		Charset charset = Charset.forName(characterSet);
		CharsetDecoder decoder = charset.newDecoder();

		if (inputBuffer == null) {
			return null;
		}
		// A position at or past capacity gives null. The next check measures against limit, the
		// end of the readable data, which can lie below capacity.
		if (inputBuffer.capacity() <= position) {
			logger.error("Field position: " + position + "is out of Buffer capacity");
			return null;
		}

		// clamp to this buffer only, the configured length stays for later buffers
		int fieldLength = length;
		// Example: limit 20, position 15 and length 10 read 5 bytes.
		if (inputBuffer.limit() - position < fieldLength) {
			logger.error("Field at position: " + position + " is to lenght: " + fieldLength
					+ ". Buffer's available capacity: " + (inputBuffer.limit() - position));
			fieldLength = inputBuffer.limit() - position;
		}

		logger.debug("Getting buffer from " + position + " to " + fieldLength);
		// Moves the shared buffer to the field start; getString then decodes fieldLength bytes
		// from there with the configured charset.
		inputBuffer.position(position);

		// decode buffer
		String field = inputBuffer.getString(fieldLength, decoder);

		return new StringBasedODPField(field);

	}

	public ODPField getFixedPositionByteArray(MinaIoBufferInputDataProvider inputDataProvider)
			throws Exception {
		IoBuffer inputBuffer = inputDataProvider.getIoBuffer();
		if (inputBuffer == null)
			return null;
		// Same capacity guard as the string getter: a position at or past capacity returns null.
		if (inputBuffer.capacity() <= position) {
			logger.error("Field position: " + position + "is out of Buffer capacity");
			return null;
		}

		// Reads from position up to limit. For example, limit 20 and position 15 give 5 bytes. A
		// position between limit and capacity is clamped to limit and gives an empty array.
		inputBuffer.position(Math.min(this.position, inputBuffer.limit()));

		byte[] b = new byte[inputBuffer.remaining()];
		inputBuffer.get(b);

		return new BytesBasedODPField( b );

	}

}
