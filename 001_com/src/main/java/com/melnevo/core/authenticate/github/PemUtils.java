/*
 * Turns PEM text into an RSA private key: the BEGIN marker picks PKCS#1 or PKCS#8, the base64 body
 * up to the matching END marker is decoded to DER, and a KeyFactory builds the key. Every failure
 * surfaces as IllegalArgumentException.
 */
package com.melnevo.core.authenticate.github;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Base64;

/** Reads RSA private keys in PEM format (PKCS#1 or PKCS#8). */
public class PemUtils {

	/** Header of a PKCS#1 RSA key. */
	private static final String PKCS1_TYPE = "RSA PRIVATE KEY";

	/** Header of a PKCS#8 key. */
	private static final String PKCS8_TYPE = "PRIVATE KEY";

	/**
	 * Parses the given PEM text.
	 *
	 * @throws IllegalArgumentException if the text holds no readable RSA private
	 *                                  key.
	 */
	public static RSAPrivateKey parseRsaPrivateKey(String pem) {
		if (pem == null) {
			throw new IllegalArgumentException("No key given");
		}
		String type;
		if (pem.contains("-----BEGIN " + PKCS1_TYPE + "-----")) {
			type = PKCS1_TYPE;
		} else if (pem.contains("-----BEGIN " + PKCS8_TYPE + "-----")) {
			type = PKCS8_TYPE;
		} else {
			throw new IllegalArgumentException("Expected a PEM block of type " + PKCS1_TYPE + " or " + PKCS8_TYPE);
		}
		// Skips the BEGIN marker, which is 16 characters plus the type, e.g. 27 for PRIVATE KEY.
		String base64 = pem.substring(pem.indexOf("-----BEGIN " + type + "-----") + type.length() + 16);
		// The END marker is searched only after the BEGIN marker, so the block must close after it
		// opens.
		int end = base64.indexOf("-----END " + type + "-----");
		if (end < 0) {
			throw new IllegalArgumentException("The PEM block of the key is not closed");
		}
		// The MIME decoder ignores the line breaks inside the base64 body.
		byte[] der = Base64.getMimeDecoder().decode(base64.substring(0, end));

		try {
			KeySpec keySpec;
			if (type.equals(PKCS1_TYPE)) {
				// PKCS#1 DER holds only the RSA numbers, so Bouncy Castle reads them and they are
				// copied into a CRT spec that the JDK KeyFactory accepts.
				org.bouncycastle.asn1.pkcs.RSAPrivateKey key = org.bouncycastle.asn1.pkcs.RSAPrivateKey.getInstance(der);
				keySpec = new RSAPrivateCrtKeySpec(key.getModulus(), key.getPublicExponent(), key.getPrivateExponent(),
						key.getPrime1(), key.getPrime2(), key.getExponent1(), key.getExponent2(), key.getCoefficient());
			} else {
				keySpec = new PKCS8EncodedKeySpec(der);
			}
			return (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(keySpec);
		} catch (GeneralSecurityException | RuntimeException e) {
			// Runtime errors from malformed DER are wrapped too, so callers catch a single
			// exception type.
			throw new IllegalArgumentException("Could not read the RSA key: " + e.getMessage(), e);
		}
	}
}
