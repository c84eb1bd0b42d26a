package org.solmerio.lib.commons.digest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;

import org.apache.commons.codec.binary.Hex;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Static helpers for computing digests.
 */
public final class Digester {

	private Digester() {
		// static helpers only
	}

	/** Returns a new MD5 message digest. */
	public static MessageDigest getMD5() {
		return getDigest("MD5");
	}

	/** Returns a new SHA-1 message digest. */
	public static MessageDigest getSHA1() {
		return getDigest("SHA-1");
	}

	/** Returns a new message digest of the algorithm, which every JVM must support. */
	private static MessageDigest getDigest(String algorithm) {
		try {
			// Each call returns a new instance, so callers never share digest state.
			return MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5 and SHA-1, so reaching this means the runtime
			// itself is broken.
			throw new IllegalStateException("The JVM does not support " + algorithm + ".", e);
		}
	}

	/** Returns the MD5 digest of the bytes. */
	public static byte[] createBinaryMD5Digest(byte[] data) {
		return getMD5().digest(data);
	}

	/** Returns the MD5 digest of the string's UTF-8 bytes. */
	public static byte[] createBinaryMD5Digest(String data) {
		return createBinaryMD5Digest(StringUtils.stringToBytes(data));
	}

	/** Returns the MD5 digest of the bytes as hex string. */
	public static String createMD5Digest(byte[] data) {
		return Hex.encodeHexString(createBinaryMD5Digest(data));
	}

	/** Returns the MD5 digest of the string's UTF-8 bytes as hex string. */
	public static String createMD5Digest(String data) {
		return createMD5Digest(StringUtils.stringToBytes(data));
	}

	/** Returns the MD5 digest of all strings (UTF-8, in iteration order) as hex string. */
	public static String createMD5Digest(Collection<String> data) {
		MessageDigest digest = getMD5();
		for (String string : data) {
			// The strings are fed without separators, so ["ab", "c"] and ["a", "bc"] give the same
			// digest. An empty collection gives the digest of no input.
			digest.update(StringUtils.stringToBytes(string));
		}
		return Hex.encodeHexString(digest.digest());
	}
}
