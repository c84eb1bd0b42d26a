/*
 * Supplies the content-updating base class with connections to a multi-version file system
 * repository. The framework fills the public connector from the processor parameters, and each
 * connection is built from those values.
 */
package org.solmerio.engine.index.repository.filesystem.multiversion;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** Content updater for multi-version file system repositories. */
@ASolmeRioProcessor(description = "Content updater for multi-version file system repositories")
public class MultiVersionFileSystemContentUpdater extends RepositoryContentUpdaterBase {

	/** The connector parameters. */
	@ASolmeRioParameterObject
	public MultiVersionFileSystemRepositoryConnector connector = new MultiVersionFileSystemRepositoryConnector();

	/**
	 * Builds a fresh connection from the connector's current values, so it throws if no input
	 * directory was set.
	 */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection();
	}
}
