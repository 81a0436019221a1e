package it.reply.sytel.exist.data.providers.mina;

import it.reply.sytel.exist.data.providers.OutputDataProvider;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * This is an output data provider to get/set only one field: to be more precise
 * a MINA's IoBuffer
 */

public class MinaIoBufferOutputDataProvider extends OutputDataProvider {
	/**
	 * Stays null until setIoBuffer is called; each call replaces the previous buffer.
	 */
	private IoBuffer	ioBuffer;

	public IoBuffer getIoBuffer() {
		return ioBuffer;
	}

	public void setIoBuffer(IoBuffer ioBuffer) {
		this.ioBuffer = ioBuffer;
	}
}
