// Replaces JwtIssuerValidator of the Atlassian JWT library (com.atlassian.jwt:jwt-core), which no
// public registry serves; used with JwtIssuerSharedSecretService by IssuerSharedSecretJwtReader.
package com.atlassian.jwt.core.reader;

/**
 * Tells whether a JWT issuer is known.
 */
public interface JwtIssuerValidator {

	/**
	 * @return true when tokens of the given issuer may be accepted
	 */
	boolean isValid(String issuer);
}
