package it.reply.sytel.exist.util.bin;

import it.reply.sytel.flowapp.util.binary.ByteArrayConverter;

import java.util.Arrays;

/**
 * Printable hex dump of a byte array, for logging. The text is built only when toString is
 * called, so a Dump passed to a disabled logger level costs nothing.
 */
public class Dump {
	/** Octets written on each row of the dump. */
	private static final int ROW_LENGTH = 16;

	private final byte[] data;
	private final int length;

	/**
	 * Dumps the whole array.
	 */
	public Dump(byte[] data) {
		this(data, -1);
	}

	/**
	 * Dumps the first <code>length</code> octets of the array; -1 (or any negative value, or a
	 * value past the end) dumps the whole array.
	 */
	public Dump(byte[] data, int length) {
		this.data = data;
		this.length = length;
	}

	/**
	 * Two uppercase hex digits per octet, separated by blanks, 16 octets a row, ending with a
	 * newline (see ByteArrayConverter.dumpByteArray). An empty array gives "" and null gives
	 * "null".
	 */
	public String toString() {
		if (data == null)
			return "null";
		byte[] dumped = data;
		if (length >= 0 && length < data.length)
			dumped = Arrays.copyOf(data, length);
		return ByteArrayConverter.dumpByteArray(dumped, ROW_LENGTH);
	}
}
