/*
 * Content-update processor for Git whose only role is to supply the base updater with connections
 * made by its Git connector.
 */
package com.melnevo.index.repository.git;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Content updater for Git.
 *
 */
@ASolmeRioProcessor(description = "Content updater for Git")
public class GitContentUpdater extends RepositoryContentUpdaterBase {

	/** Connector to the repository. */
	@ASolmeRioParameterObject
	public GitRepositoryConnector connector = new GitRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// The connector's settings at call time decide the connection, and its RepositoryException
		// passes through as is.
		return connector.createConnection();
	}
}
