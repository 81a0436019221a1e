/*
 * Copies a field's bytes into a new IoBuffer and hands it to a MinaIoBufferOutputDataProvider.
 * init accepts only SET_IOBUFFER for @api, in any letter case, and stores setBuffer in theApi by
 * reflection. setField then invokes it for each output provider of the right type. Other provider
 * types are logged and skipped, and errors from the setter are logged rather than thrown, so the
 * caller sees no failure.
 */
package it.reply.sytel.exist.data.providers.mina;

import it.reply.sytel.exist.config.Configuration;
import it.reply.sytel.exist.config.InitializationException;
import it.reply.sytel.exist.data.providers.FieldSetter;
import it.reply.sytel.exist.data.providers.ODPField;
import it.reply.sytel.exist.data.providers.ObjectDataProviderException;
import it.reply.sytel.exist.data.providers.OutputDataProvider;
import it.reply.sytel.exist.log.EAILogger;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;

/**
 * This is a MINA-specific setter for EXIST. It builds an IoBuffer from the
 * supplied field and sets it on the output data provider
 */

public class MinaIoBufferFieldSetter implements FieldSetter {
	private static Logger	logger	= EAILogger.getLogger(MinaIoBufferFieldSetter.class);
	private Method			theApi	= null;	// holder for setter method

	public void init(Configuration configNode) throws InitializationException {
		if (logger.isDebugEnabled()) logger.debug("EBDataFieldSetter::init");
		try {
			String ebDataApi = configNode.get("@api");
			ebDataApi = ebDataApi.toUpperCase();

			// Find matching API and set according setter afterwards
			final Class[] parameterTypes = { MinaIoBufferOutputDataProvider.class, ODPField.class };

			// getMethod needs setBuffer to be public and to take exactly a
			// MinaIoBufferOutputDataProvider and an ODPField.
			if (ebDataApi.equals("SET_IOBUFFER")) theApi = this.getClass().getMethod("setBuffer",
					parameterTypes);

			if (theApi == null) throw new ObjectDataProviderException("Invalid value for @api: "
					+ ebDataApi);

		}
		catch (Exception exc) {
			// An unknown @api and any reflection failure both end here as InitializationException.
			throw new InitializationException("Can't initialize EBDataFieldSetter", exc);
		}

	}

	public void setField(OutputDataProvider outputDataProvider, ODPField fieldPtr) {
		try {
			if (logger.isDebugEnabled()) logger.debug("MinaIoBufferFieldSetter::setField. Begin");
			// A provider of another type is skipped after logging; no buffer is set on it.
			if (!(outputDataProvider instanceof MinaIoBufferOutputDataProvider)) {
				logger.error("EBDataFieldSetter::setField: Invalid OutputDataProvider reveived: '"
						+ outputDataProvider.getClass().getName() + "' " + "expected: '"
						+ MinaIoBufferInputDataProvider.class.getName() + "'");
				// Do nothing
			}
			else {
				MinaIoBufferOutputDataProvider minaIoBufferOutputDataProvider = (MinaIoBufferOutputDataProvider) outputDataProvider;

				Object args[] = { minaIoBufferOutputDataProvider, fieldPtr };
				// Exceptions thrown inside setBuffer arrive wrapped in InvocationTargetException
				// and are only logged by the catch below.
				theApi.invoke(this, args);
			}
			if (logger.isDebugEnabled()) logger.debug("EBDataFieldSetter::setField. End");

		}
		catch (Exception exc) {
			logger.error("Can't invoke EBData setter method '" + theApi.getName() + "'", exc);
		}

	}

	public void setBuffer(final MinaIoBufferOutputDataProvider outputDataProvider,
			final ODPField fieldPtr) throws Exception {
		byte[] inputByteArray = fieldPtr.asBytes();
		// The buffer is sized to exactly the field's byte count; false asks for a heap buffer
		// rather than a direct one.
		IoBuffer outBuffer = IoBuffer.allocate(inputByteArray.length, false);
		outBuffer.put(inputByteArray);

		// Each call installs a fresh buffer, replacing whatever buffer the provider held before.
		outputDataProvider.setIoBuffer(outBuffer);
		if ( logger.isDebugEnabled() ) logger.debug("MinaIoBufferFieldSetter::setBuffer: set '" + inputByteArray + "'");

	}

}
