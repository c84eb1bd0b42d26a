package org.solmerio.engine.persistence.store.util;

import java.nio.ByteBuffer;

import org.solmerio.engine.persistence.store.StorageException;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Exception;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4FastDecompressor;

/**
 * Compression of byte arrays with LZ4. The compressed form starts with the uncompressed length as
 * a 4-byte integer, followed by the LZ4 block.
 */
public class LZ4Utils {

	/** The largest input LZ4 can compress in one block. */
	private static final int MAX_INPUT_SIZE = 0x7E000000;

	/** Length of the header holding the uncompressed length. */
	private static final int HEADER_LENGTH = 4;

	/**
	 * The fastest available implementation is chosen once per class load.
	 */
	private static final LZ4Factory FACTORY = LZ4Factory.fastestInstance();

	/** Whether data of the given length can be compressed. */
	public static boolean isCompressibleSize(int length) {
		// The compressed block plus header must still fit into a Java array.
		return length >= 0 && length <= MAX_INPUT_SIZE
				&& FACTORY.fastCompressor().maxCompressedLength(length) <= Integer.MAX_VALUE - 8 - HEADER_LENGTH;
	}

	/** Compresses the given data. */
	public static byte[] compress(byte[] data) throws StorageException {
		// Checked before allocating, as the worst-case buffer could exceed the largest Java array.
		if (!isCompressibleSize(data.length)) {
			throw new StorageException("Data of " + data.length + " bytes is too large for compression.");
		}
		LZ4Compressor compressor = FACTORY.fastCompressor();
		// Sized for the worst case and trimmed below; e.g. 1000 bytes compressing to 120 give a
		// 124-byte result.
		byte[] buffer = new byte[HEADER_LENGTH + compressor.maxCompressedLength(data.length)];
		// The header is a big-endian int, the ByteBuffer default.
		ByteBuffer.wrap(buffer).putInt(data.length);
		int compressedLength = compressor.compress(data, 0, data.length, buffer, HEADER_LENGTH);
		byte[] result = new byte[HEADER_LENGTH + compressedLength];
		System.arraycopy(buffer, 0, result, 0, result.length);
		return result;
	}

	/** Decompresses data created by {@link #compress(byte[])}. */
	public static byte[] decompress(byte[] compressed) throws StorageException {
		if (compressed.length < HEADER_LENGTH) {
			throw new StorageException("Compressed data is too short: " + compressed.length + " bytes.");
		}
		// The fast decompressor needs the exact original length, which comes only from this
		// header.
		int length = ByteBuffer.wrap(compressed).getInt();
		// Bounds the allocation below against corrupt headers.
		if (length < 0 || length > MAX_INPUT_SIZE) {
			throw new StorageException("Invalid uncompressed length in compressed data: " + length);
		}
		LZ4FastDecompressor decompressor = FACTORY.fastDecompressor();
		byte[] result = new byte[length];
		try {
			decompressor.decompress(compressed, HEADER_LENGTH, result, 0, length);
		} catch (LZ4Exception e) {
			throw new StorageException("Corrupt compressed data.", e);
		}
		return result;
	}
}
