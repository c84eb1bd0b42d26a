/*
 * Plugs Artifactory into the generic content updater. The base class does all the content updating
 * and only asks this class for a repository connection, which the configured connector parameter
 * object creates.
 */
package com.melnevo.index.repository.artifactory;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** {@link RepositoryContentUpdaterBase} for Artifactory. */
@ASolmeRioProcessor(description = "Content updater for Artifactory")
public class ArtifactoryContentUpdater extends RepositoryContentUpdaterBase {

	/** Artifactory connector parameter object. */
	@ASolmeRioParameterObject
	public ArtifactoryRepositoryConnector connector = new ArtifactoryRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection();
	}
}
