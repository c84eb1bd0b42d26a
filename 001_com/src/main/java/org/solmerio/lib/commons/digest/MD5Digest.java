package org.solmerio.lib.commons.digest;

import java.security.MessageDigest;

import org.apache.commons.codec.binary.Hex;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;

/**
 * An MD5 digest (16 bytes) that can be used as key in maps and sets.
 */
public final class MD5Digest extends ByteArrayWrapper {

	private static final long serialVersionUID = 1L;

	/** The number of bytes of an MD5 digest. */
	public static final int MD5_BYTES = 16;

	/** Constructor. */
	public MD5Digest(byte[] digest) {
		// Cloning keeps later changes to the caller's array from altering this value while it is
		// used as a key.
		super(checkLength(digest.clone()));
	}

	/** Constructor completing the digest's computation (which resets the digest). */
	public MD5Digest(MessageDigest digest) {
		// digest() completes and resets the passed digest, so it can be reused afterwards. It must
		// be MD5: SHA-1 gives 20 bytes and fails the length check.
		this(digest.digest());
	}

	/** Returns the bytes if they have the length of an MD5 digest. */
	private static byte[] checkLength(byte[] digest) {
		if (digest.length != MD5_BYTES) {
			throw new IllegalArgumentException("An MD5 digest has " + MD5_BYTES + " bytes, not " + digest.length);
		}
		return digest;
	}

	/** Returns the digest as lower-case hex string. */
	@Override
	public String toString() {
		return Hex.encodeHexString(getBytes());
	}
}
