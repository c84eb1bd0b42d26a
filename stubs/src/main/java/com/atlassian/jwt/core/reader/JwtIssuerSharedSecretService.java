// Replaces JwtIssuerSharedSecretService of the Atlassian JWT library (com.atlassian.jwt:jwt-core),
// which no public registry serves; used with JwtIssuerValidator by IssuerSharedSecretJwtReader.
package com.atlassian.jwt.core.reader;

/**
 * Gives the shared secret that signs the tokens of an issuer.
 */
public interface JwtIssuerSharedSecretService {

	/**
	 * @return the shared secret of the issuer, or null when it has none
	 */
	String getSharedSecret(String issuer);
}
