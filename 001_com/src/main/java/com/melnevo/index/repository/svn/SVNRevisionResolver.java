/*
 * Resolves a revision string, as received through the API, to a CommitDescriptor. It hands the
 * revision to SVNUtils.determineCommitFromRevision together with the credentials and branch
 * settings fixed at construction. An SVNException is logged as a warning and yields an empty
 * Optional instead of propagating, so callers must treat an absent result as an unresolvable
 * revision.
 */
package com.melnevo.index.repository.svn;

import com.melnevo.index.repository.IRevisionResolver;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.repository.svn.SVNUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.tmatesoft.svn.core.SVNException;

/**
 * Is able to resolve a revision (passed in as a string as it comes through the API) to a commit descriptor.
 */
public class SVNRevisionResolver implements IRevisionResolver {

	private static final Logger LOGGER = LogManager.getLogger();

	private final ExternalCredentials credentials;

	private final boolean enableBranchAnalysis;

	private final String branchesDirectory;

	private final String pathSuffix;

	public SVNRevisionResolver(ExternalCredentials credentials, boolean enableBranchAnalysis,
			String branchesDirectory, String pathSuffix) {
		// The four values are kept unchanged and passed on every resolution call; the resolver
		// holds no other state.
		this.credentials = credentials;
		this.enableBranchAnalysis = enableBranchAnalysis;
		this.branchesDirectory = branchesDirectory;
		this.pathSuffix = pathSuffix;
	}

	@Override
	public Optional<CommitDescriptor> resolveToCommitDescriptor(String revision) {
		try {
			CommitDescriptor commitDescriptor = SVNUtils.determineCommitFromRevision(credentials, enableBranchAnalysis,
					branchesDirectory, pathSuffix, revision);
			return Optional.of(commitDescriptor);
		} catch (SVNException e) {
			// The exception is logged with the revision because the caller only receives an empty
			// Optional and loses the cause.
			LOGGER.warn("Could not resolve revision: " + revision, e);
			return Optional.empty();
		}
	}

}
