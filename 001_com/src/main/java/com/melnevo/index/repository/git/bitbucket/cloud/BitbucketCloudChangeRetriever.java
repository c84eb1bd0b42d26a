/*
 * Plugs Bitbucket Cloud into generic repository change retrieval: the base class asks for a
 * connection, and this processor hands that task to its connector parameter object.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** Change retriever for Bitbucket Cloud repositories. */
@ASolmeRioProcessor
public class BitbucketCloudChangeRetriever extends RepositoryChangeRetrieverBase {

	/** Repository connector to use. */
	@ASolmeRioParameterObject
	public BitbucketCloudRepositoryConnector connector = new BitbucketCloudRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// A RepositoryException from the connector reaches the base class unchanged.
		return connector.createConnection();
	}
}
