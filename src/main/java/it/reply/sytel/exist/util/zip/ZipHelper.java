package it.reply.sytel.exist.util.zip;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Compresses and decompresses byte arrays in the zlib (deflate) format.
 * The compression level is named as in the configuration of the CompressExtension:
 * "no-compression", "best-speed", "best-compression" or "default-compression".
 */
public class ZipHelper {

	private static final int BUFFER_SIZE = 4096;

	private int compressionLevel = Deflater.DEFAULT_COMPRESSION;

	public ZipHelper() {
	}

	/**
	 * Sets the level used by zip.
	 * @param level one of "no-compression", "best-speed", "best-compression", "default-compression"
	 * @throws ZipHelperException if the level is null or not one of the names above
	 */
	public void setCompressionLevel(String level) throws ZipHelperException {
		if ("default-compression".equals(level)) {
			compressionLevel = Deflater.DEFAULT_COMPRESSION;
		} else if ("no-compression".equals(level)) {
			compressionLevel = Deflater.NO_COMPRESSION;
		} else if ("best-speed".equals(level)) {
			compressionLevel = Deflater.BEST_SPEED;
		} else if ("best-compression".equals(level)) {
			compressionLevel = Deflater.BEST_COMPRESSION;
		} else {
			throw new ZipHelperException("Invalid compression level <" + level + ">");
		}
	}

	/**
	 * Compresses the given bytes.
	 * @param data the bytes to compress
	 * @return the compressed bytes
	 * @throws ZipHelperException if data is null
	 */
	public byte[] zip(byte[] data) throws ZipHelperException {
		if (data == null) {
			throw new ZipHelperException("No data to compress");
		}
		Deflater deflater = new Deflater(compressionLevel);
		try {
			deflater.setInput(data);
			deflater.finish();
			ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 16);
			byte[] buffer = new byte[BUFFER_SIZE];
			while (!deflater.finished()) {
				out.write(buffer, 0, deflater.deflate(buffer));
			}
			return out.toByteArray();
		} finally {
			deflater.end();
		}
	}

	/**
	 * Decompresses bytes produced by zip.
	 * @param data the compressed bytes
	 * @return the original bytes
	 * @throws ZipHelperException if data is null, corrupted or truncated
	 */
	public byte[] unzip(byte[] data) throws ZipHelperException {
		if (data == null) {
			throw new ZipHelperException("No data to decompress");
		}
		Inflater inflater = new Inflater();
		try {
			inflater.setInput(data);
			ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2 + 16);
			byte[] buffer = new byte[BUFFER_SIZE];
			while (!inflater.finished()) {
				int count = inflater.inflate(buffer);
				// No output while the inflater wants more input (or a dictionary) means the data
				// ended before the compressed stream did.
				if (count == 0 && !inflater.finished() && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new ZipHelperException("Truncated compressed data");
				}
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		} catch (DataFormatException exc) {
			throw new ZipHelperException("Invalid compressed data: " + exc.getMessage(), exc);
		} finally {
			inflater.end();
		}
	}

}
