/*
 * Detects changes in a GitHub repository. The base retriever does the work, and this class only
 * supplies the repository connection from the configured connector parameter object.
 */
package com.melnevo.index.repository.git.github;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * {@link IChangeRetriever} for GitHub repositories.
 */
@ASolmeRioProcessor
public class GitHubChangeRetriever extends RepositoryChangeRetrieverBase {

    /** The connector. */
    @ASolmeRioParameterObject
    public GitHubRepositoryConnector connector = new GitHubRepositoryConnector();

    /** {@inheritDoc} */
    @Override
    protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
        // Delegates entirely to the connector, so the connection settings come from its
        // parameters. Any RepositoryException passes straight to the base class.
        return connector.createConnection();
    }

}
