/*
 * Supplies the GitLab connection to the change-retrieval logic inherited from
 * RepositoryChangeRetrieverBase. The only override delegates to the connector field, which is
 * annotated as a parameter object and starts as a default GitLabRepositoryConnector.
 */
package com.melnevo.index.repository.git.gitlab;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * {@link GitLabChangeRetriever} is a {@link RepositoryChangeRetrieverBase} for GitLab.
 */
@ASolmeRioProcessor
public class GitLabChangeRetriever extends RepositoryChangeRetrieverBase {

	/** See {@link GitLabRepositoryConnector} for description. */
	@ASolmeRioParameterObject
	public GitLabRepositoryConnector connector = new GitLabRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection();
	}


}
