/*
 * Change-retriever processor for Gerrit: the base class detects changes, and this subclass only
 * supplies the repository connection, which it gets from its parameter-object connector.
 */
package com.melnevo.index.repository.git.gerrit;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * {@link SolmeRioProcessor} that determines changes in a Gerrit repository.
 */
@ASolmeRioProcessor(description = "Change retriever for Gerrit")
public class GerritChangeRetriever extends RepositoryChangeRetrieverBase {

	/**
	 * The connector.
	 */
	@ASolmeRioParameterObject
	public GerritRepositoryConnector connector = new GerritRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Connection settings come from however the connector parameter object was configured.
		return connector.createConnection();
	}
}
