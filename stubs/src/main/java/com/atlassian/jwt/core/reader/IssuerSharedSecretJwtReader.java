// Replaces the JWT reader of the Atlassian JWT library (com.atlassian.jwt:jwt-core), which no public
// registry serves. The validation itself is handed on to com.auth0:java-jwt.
package com.atlassian.jwt.core.reader;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.InvalidClaimException;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;

/**
 * Reads and verifies HMAC-SHA256 signed JWTs whose issuer is accepted by a
 * {@link JwtIssuerValidator} and signs with the secret given by a
 * {@link JwtIssuerSharedSecretService}.
 */
public class IssuerSharedSecretJwtReader {

	private final JwtIssuerValidator issuerValidator;
	private final JwtIssuerSharedSecretService sharedSecretService;

	public IssuerSharedSecretJwtReader(JwtIssuerValidator issuerValidator, JwtIssuerSharedSecretService sharedSecretService) {
		this.issuerValidator = issuerValidator;
		this.sharedSecretService = sharedSecretService;
	}

	/**
	 * Verifies the token: known issuer, signature with the issuer's shared secret, and the time
	 * claims (expiry, not-before, issued-at).
	 *
	 * @return the verified token
	 * @throws JWTVerificationException
	 *             when the token is malformed, its issuer unknown or without secret, its signature
	 *             wrong or its time claims not met
	 */
	public DecodedJWT readAndVerify(String token) throws JWTVerificationException {
		// the issuer is read before verification, to pick the secret that the signature is
		// checked with
		final String issuer = JWT.decode(token).getIssuer();
		if (issuer == null || !issuerValidator.isValid(issuer)) {
			throw new InvalidClaimException("Unknown issuer: " + issuer);
		}
		final String secret = sharedSecretService.getSharedSecret(issuer);
		if (secret == null) {
			throw new InvalidClaimException("No shared secret for issuer: " + issuer);
		}
		return JWT.require(Algorithm.HMAC256(secret)).withIssuer(issuer).build().verify(token);
	}
}
