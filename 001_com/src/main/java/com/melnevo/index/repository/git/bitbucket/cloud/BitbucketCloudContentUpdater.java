/*
 * Plugs Bitbucket Cloud into generic repository content updating: the base class asks for a
 * connection, and this processor hands that task to its connector parameter object.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** A content updater that works based on Bitbucket Cloud repositories. */
@ASolmeRioProcessor
public class BitbucketCloudContentUpdater extends RepositoryContentUpdaterBase {

	/** Connector to use. */
	@ASolmeRioParameterObject
	public BitbucketCloudRepositoryConnector connector = new BitbucketCloudRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// A RepositoryException from the connector reaches the base class unchanged.
		return connector.createConnection();
	}
}
