/*
 * Change-retrieval processor for Git that fills in the base retriever's connection hook with
 * connections made by its public Git connector field.
 */
package com.melnevo.index.repository.git;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Change retriever for Git.
 *
 */
@ASolmeRioProcessor(description = "Change retriever for Git")
public class GitChangeRetriever extends RepositoryChangeRetrieverBase {

	/** Connector to the repository. */
	@ASolmeRioParameterObject
	public GitRepositoryConnector connector = new GitRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Delegates to the connector, so the settings it holds at call time decide the connection;
		// a RepositoryException propagates unchanged.
		return connector.createConnection();
	}

}
