package com.melnevo.index.repository.git.gitlab;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * {@link GitLabContentUpdater} synchronizes a specific commit state of a GitLab repository.
 */
@ASolmeRioProcessor
public class GitLabContentUpdater extends RepositoryContentUpdaterBase {

	/** See {@link GitLabRepositoryConnector} for description. */
	@ASolmeRioParameterObject
	public GitLabRepositoryConnector connector = new GitLabRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Each call builds a new connection from the connector parameters set on this processor.
		return connector.createConnection();
	}

}
