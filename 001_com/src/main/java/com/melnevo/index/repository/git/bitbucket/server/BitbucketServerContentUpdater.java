/*
 * Plugs Bitbucket Server into the generic repository content updater: the base class asks for a
 * repository connection, and this processor gets it from a Bitbucket Server repository connector
 * that it creates itself and exposes as a parameter object.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Bitbucket Server content updater.
 */
@ASolmeRioProcessor
public class BitbucketServerContentUpdater extends RepositoryContentUpdaterBase {

	/** The repository connector that manages the connection parameters. */
	@ASolmeRioParameterObject
	public BitbucketServerRepositoryConnector connector;

	/** Constructor */
	public BitbucketServerContentUpdater() {
		connector = new BitbucketServerRepositoryConnector();
	}

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Delegates to the connector; any RepositoryException it raises propagates unchanged to
		// the base class.
		return connector.createConnection();
	}
}
