/*
 * Resolves Git revisions to timestamps by reading a repository on local disk named by the
 * credentials' URI. The constructor accepts only file URLs and opens the repository once; every
 * lookup reuses it until close releases it.
 */
package com.melnevo.index.repository.artifactory;

import java.net.URISyntaxException;
import java.util.Optional;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.shared.EGitProtocol;
import org.solmerio.engine.index.shared.GitUtils;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.net.UrlUtils;
import org.eclipse.jgit.lib.Repository;

/**
 * Resolves git revisions to timestamps.
 */
public class GitTimestampInterpretation implements ETimestampInterpretationFactory.ITimestampInterpretation {

	private final Repository repository;

	/**
	 * Opens the local git repository referenced by the given credentials.
	 */
	public GitTimestampInterpretation(ExternalCredentials credentials) throws RepositoryException {
		// The protocol check comes first, so a remote URL fails without any attempt to open a
		// repository.
		if (GitUtils.getProtocolFromUrl(credentials.uri) != EGitProtocol.FILE) {
			throw new RepositoryException("Only local (file url) git repositories supported for timestamp lookup!");
		}

		try {
			repository = GitUtils.getExistingRepository(UrlUtils.convertUriFromUrl(credentials.uri));
		} catch (URISyntaxException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	public Optional<Long> interpretTimestamp(String revision, String branch) {
		return GitUtils.getTimestampFromRevision(repository, revision);
	}

	@Override
	public void close() {
		// Releases the repository opened in the constructor; TimestampAdjustmentDecorator forwards
		// its own close to this one.
		repository.close();
	}
}
