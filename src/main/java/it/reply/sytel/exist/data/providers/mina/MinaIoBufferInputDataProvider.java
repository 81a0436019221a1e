package it.reply.sytel.exist.data.providers.mina;

import it.reply.sytel.exist.data.providers.InputDataProvider;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * This is an input data provider to supply only one field: to be more precise a
 * MINA's IoBuffer
 */

public class MinaIoBufferInputDataProvider extends InputDataProvider {
	/**
	 * Set only by the constructor; when it is null, getters return null fields.
	 */
	private IoBuffer	ioBuffer;

	public IoBuffer getIoBuffer() {
		return ioBuffer;
	}

	public MinaIoBufferInputDataProvider(IoBuffer ioBuffer) {
		this.ioBuffer = ioBuffer;
	}

}
