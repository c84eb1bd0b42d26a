/*
 * Lets the Atlassian JWT reader check tokens by treating the JWT issuer as a Bitbucket
 * installation client key, looked up in the installation index.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.atlassian.jwt.core.reader.JwtIssuerSharedSecretService;
import com.atlassian.jwt.core.reader.JwtIssuerValidator;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex.BitbucketInstallation;

import java.util.Optional;

import javax.annotation.Nonnull;

import org.solmerio.engine.persistence.store.StorageException;

public class BitbucketCloudJwtValidator implements JwtIssuerValidator, JwtIssuerSharedSecretService {

	private final BitbucketCloudInstallationIndex installationIndex;

	public BitbucketCloudJwtValidator(BitbucketCloudInstallationIndex installationIndex) {
		this.installationIndex = installationIndex;
	}

	@Override
	public String getSharedSecret(@Nonnull String issuer) {
		Optional<BitbucketInstallation> installation;
		try {
			installation = installationIndex.getBitbucketInstallationForClientKey(issuer);
		} catch (StorageException e) {
			// A storage failure is reported like an unknown issuer, returning null instead of
			// propagating.
			return null;
		}
		if (!installation.isPresent()) {
			return null;
		}

		// May still be null when the stored installation carries no shared secret.
		return installation.get().getSharedSecret();
	}

	@Override
	public boolean isValid(String issuer) {
		Optional<BitbucketInstallation> installation;
		try {
			installation = installationIndex.getBitbucketInstallationForClientKey(issuer);
		} catch (StorageException e) {
			// Storage errors count as invalid, so the issuer is rejected.
			return false;
		}

		return installation.isPresent();
	}

}
