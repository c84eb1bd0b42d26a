/*
 * Collects a TFS connector's configuration from the annotated fields and the repeated
 * branch-lookup-path parameter, then turns it into a TfsRepositoryConnection. createConnection
 * reads the account's external credentials and parses the server URI. It passes the inherited
 * settings (branch names, path suffixes, code and branch patterns, revision range), the collected
 * lookup paths, both indexes and a retry policy built from retryPolicy. All lookup paths must be
 * added before createConnection is called.
 */
package com.melnevo.index.repository.tfs;

import com.microsoft.tfs.core.httpclient.UsernamePasswordCredentials;
import com.melnevo.core.tfs.TimeoutRetryPolicy;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** Connects to TFS repository. */
public class TfsRepositoryConnector extends AccountBasedRepositoryConnectorBase {

	/** The path casing index. */
	@ASolmeRioFieldParameter(parameter = "path-casing", attribute = "rw-index", description = "The path casing index.")
	public UniformPathCasingIndex uniformPathCasingIndex;

	/** The repository index. */
	@ASolmeRioFieldParameter(parameter = "tfs-repository-infos", attribute = "rw-index", description = "Index holding repository information shared between runs of the connector.")
	public TfsRepositoryInfoIndex repositoryInfoIndex;

	/** A policy for retrying. */
	@ASolmeRioParameterObject
	public TimeoutRetryPolicy.TriggerParameters retryPolicy = new TimeoutRetryPolicy.TriggerParameters();

	/** The paths in which to look for branches. */
	private final List<String> branchLookupPaths = new ArrayList<>();

	/** Adds a branch lookup path. */
	@ASolmeRioParameter(name = "branch-lookup-path", description = "", minOccurrences = 0, maxOccurrences = -1)
	public void addBranchLookupPath(
			@ASolmeRioAttribute(name = "value", description = "") String lookupPath) {
		// Each occurrence of the parameter appends one value; order is kept and duplicates are not
		// removed.
		branchLookupPaths.add(lookupPath);
	}

	/**
	 * Creates a configured TFS connector.
	 *
	 * @return the new IRepositoryConnection instance ready for use
	 * @throws RepositoryException if the creation of the TFS connector
	 *                             fails.
	 */
	protected IRepositoryConnection createConnection() throws RepositoryException {
		ExternalCredentials externalCredentials = getExternalCredentials();

		URI serverAddress;
		try {
			// A URI that cannot be parsed, for example one containing a space, is rejected here
			// before any connection is attempted.
			serverAddress = new URI(externalCredentials.uri);
		} catch (URISyntaxException e) {
			// The message names the offending URI so the faulty account setting can be located.
			throw new RepositoryException("Invalid URI: " + externalCredentials.uri);
		}

		// createRetryPolicy is called once for each connection created. The arguments are
		// positional, so their order must match the TfsRepositoryConnection constructor.
		return new TfsRepositoryConnection(this.connectionIdentifier, this.defaultBranchName,
				serverAddress, this.pathSuffix, this.branchPathSuffix, this.branchLookupPaths,
				new UsernamePasswordCredentials(externalCredentials.username, externalCredentials.password),
				this.codePatternSupport, this.testCodePatternSupport, this.startDateOrRevision, this.endDateOrRevision,
				this.branchingEnabled, this.branchPatternSupport,
				this.uniformPathCasingIndex, this.repositoryInfoIndex, this.retryPolicy.createRetryPolicy());
	}

}
