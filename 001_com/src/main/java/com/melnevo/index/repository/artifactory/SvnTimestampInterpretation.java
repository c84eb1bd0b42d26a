/*
 * Resolves SVN revisions to timestamps through one repository session opened from the credentials'
 * URI, username and password. Each lookup reuses that session and ignores the branch, and close
 * ends it.
 */
package com.melnevo.index.repository.artifactory;

import java.util.Optional;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.repository.svn.SVNUtils;
import org.solmerio.engine.index.shared.RepositoryException;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Resolves svn revisions to timestamps.
 */
public class SvnTimestampInterpretation implements ETimestampInterpretationFactory.ITimestampInterpretation {

	private final SVNRepository repository;

	/** Creates a session with the SVN repository. */
	public SvnTimestampInterpretation(ExternalCredentials credentials) throws RepositoryException {
		// SVNException from session setup is rethrown as RepositoryException, so factory callers
		// deal with one checked exception type.
		try {
			repository = SVNUtils.createRepository(credentials.uri, credentials.username, credentials.password);

		} catch (SVNException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	public Optional<Long> interpretTimestamp(String revision, String branch) throws RepositoryException {
		return SVNUtils.convertRevisionToTimestamp(revision, repository);
	}

	@Override
	public void close() {
		repository.closeSession();
	}
}
