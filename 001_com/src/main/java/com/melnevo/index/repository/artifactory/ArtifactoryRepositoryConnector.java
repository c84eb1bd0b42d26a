/*
 * Exposes the Artifactory settings as a parameter object and, when a connection is requested,
 * completes them with the external credentials, path suffix and credentials index before building
 * an ArtifactoryRepositoryConnection from them and the inherited connector fields.
 */
package com.melnevo.index.repository.artifactory;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorBase;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Implements the {@link IRepositoryConnector} for Artifactory.
 */
public class ArtifactoryRepositoryConnector extends AccountBasedRepositoryConnectorBase {

    /** The information about the repository. */
    @ASolmeRioParameterObject
    public ArtifactoryRepositoryInfo repositoryInfo = new ArtifactoryRepositoryInfo();

    /** Completes the repository information and creates the Artifactory connection. */
    @Override
    protected IRepositoryConnection createConnection() throws RepositoryException {
        // Completion must come first because the connection reads credentials and search settings
        // from this same repositoryInfo instance.
        repositoryInfo.completeInfo(getExternalCredentials(), pathSuffix, externalCredentialsIndex);
        return new ArtifactoryRepositoryConnection(connectionIdentifier, defaultBranchName, codePatternSupport,
                testCodePatternSupport, startDateOrRevision, endDateOrRevision, branchingEnabled, branchPatternSupport,
                repositoryInfo);
    }
}
