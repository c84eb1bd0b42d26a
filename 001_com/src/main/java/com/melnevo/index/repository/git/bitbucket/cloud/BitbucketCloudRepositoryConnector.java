/*
 * Opens a Git connection to a Bitbucket Cloud repository from a packed account identifier. The
 * identifier is the one written by the descriptor's init: the clone URL, then three more parts,
 * all joined by "#:#". The first part becomes the remote URI. The other three are passed on to
 * obtain an installation token, which serves as the password for the fixed user "x-token-auth".
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.core.authenticate.bitbucket.BitbucketUtils;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnector;

import java.net.URISyntaxException;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.net.UrlUtils;

/**
 * Connection to Bitbucket Cloud.
 */
public class BitbucketCloudRepositoryConnector extends GitRepositoryConnector {

    /**
     * Reference to the repository name parameter.
     */
    @ASolmeRioFieldParameter(parameter = "bitbucket-repository", attribute = "name")
    public String repositoryName;

    /** {@inheritDoc} */
    @Override
    public IRepositoryConnection createConnection() throws RepositoryException {
        // For example, "u#:#a#:#b#:#c" splits into ["u", "a", "b", "c"]; index 0 is the URL,
        // indices 1 to 3 feed the token lookup.
        String[] appInstallationInfo = accountIdentifier.split("#:#");
        // Any other part count is rejected before a token is requested, for example a URL that
        // itself contains "#:#" or an info string with a different number of parts.
        if (appInstallationInfo.length != 4) {
            throw new RepositoryException("Insufficient information available in the app info [" + accountIdentifier + "] to create a connection with the Bitbucket server.");
        }
        try {
            // The token is requested each time a connection is created, using the access-token
            // index and the three parts of the identifier.
            String accessToken = BitbucketUtils.getInstallationToken(accessTokenIndex, appInstallationInfo[1], appInstallationInfo[2], appInstallationInfo[3]);
            return new GitRepositoryConnection(connectionIdentifier, defaultBranchName, codePatternSupport,
                    testCodePatternSupport, startDateOrRevision, endDateOrRevision, branchingEnabled,
                    branchPatternSupport, UrlUtils.convertUriFromUrl(appInstallationInfo[0]), "x-token-auth",
                    accessToken, getWorkingDirectory(), projectId, gitInfoIndex,
                    includeSubModules, subModuleRecursionDepth, getPrivateKeyOption());
        } catch (URISyntaxException | ServiceCallException | StorageException e) {
            // A bad URL, a failed token request and a storage failure are all rethrown as
            // RepositoryException with the original as cause.
            throw new RepositoryException(e);
        }
    }
}
