package com.melnevo.index.repository.git.bitbucket.server;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Retrieves changes for bitbucket server.
 */
@ASolmeRioProcessor
public class BitbucketServerChangeRetriever extends RepositoryChangeRetrieverBase {

	/**
	 * The Bitbucket Server connector.
	 */
	@ASolmeRioParameterObject
	public BitbucketServerRepositoryConnector connector = new BitbucketServerRepositoryConnector();

	/** Creates the connection to the Bitbucket Server repository. */
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Each call builds a new connection from the current connector parameters; nothing is
		// cached here.
		return connector.createConnection();
	}
}
