/*
 * Supplies the Bitbucket Cloud specifics for app-based Git repository access: it resolves the app
 * installation that owns a repository, checks collaborator rights, finds the clone URI and builds
 * token credentials. The installation is looked up once from storage and cached in a field that
 * all later calls share. Only checkUserIsCollaborator and getRepositoryUri fill that cache, so one
 * of them has to run before getConnectorUsernameAndPassword or createExternalCredentials, which
 * read the field directly.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.core.authenticate.bitbucket.BitbucketCloudClient;
import com.melnevo.core.authenticate.bitbucket.BitbucketUtils;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketInstallationRepositories.InstallationRepository;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.AppBasedGitRepositoryDataRetriever;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex.BitbucketInstallation;
import com.melnevo.index.repository.git.github.GitHubClientHelper;

import java.net.URI;
import java.net.URISyntaxException;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.net.UrlUtils;

public class BitbucketCloudDataRetriever extends AppBasedGitRepositoryDataRetriever {

    /**
     * Global storage that is searched for the installation matching a repository owner.
     */
    private final SchemaAwareStorageSystem storageSystem;
    /**
     * Null until first resolved; afterwards reused for every repository name this instance sees.
     */
    private BitbucketInstallation appInstallation;

    public BitbucketCloudDataRetriever(AccessTokenIndex accessTokenIndex, ServerOptionIndex serverOptionIndex,
                                       SchemaAwareStorageSystem storageSystem) {
        super(serverOptionIndex, accessTokenIndex);
        this.storageSystem = storageSystem;
    }

    @Override
    protected void checkUserIsCollaborator(String username, String repositoryName) throws ProjectConfigurationException, StorageException, ServiceCallException {
        initializeAppInstallation(repositoryName);
        // Each check builds a new client from the installation's username, client key and shared
        // secret plus the token index.
        BitbucketCloudClient client = new BitbucketCloudClient(appInstallation.getInstallationUsername(), appInstallation.getClientKey(), appInstallation.getSharedSecret(), accessTokenIndex);
        BitbucketCloudRepositoryConnectorDescriptor.checkUserIsCollaborator(client, username, repositoryName);
    }

    @Override
    protected Pair<String, String> getConnectorUsernameAndPassword() throws StorageException, ServiceCallException {
        // The installation token serves as the password, with the fixed username x-token-auth; the
        // token is obtained through the access token index.
        String installationToken = BitbucketUtils.getInstallationToken(accessTokenIndex, appInstallation.getInstallationUsername(), appInstallation.getClientKey(), appInstallation.getSharedSecret());
        return new Pair<>("x-token-auth", installationToken);
    }

    @Override
    protected ExternalCredentials createExternalCredentials(URI repositoryUri) throws StorageException, ServiceCallException {
        String installationToken = BitbucketUtils.getInstallationToken(accessTokenIndex, appInstallation.getInstallationUsername(), appInstallation.getClientKey(), appInstallation.getSharedSecret());
        // Same token pair as the connector credentials, bound to the repository URI under a fixed
        // label.
        return new ExternalCredentials("Dummy Credentials", repositoryUri.toString(), "x-token-auth", installationToken);
    }

    @Override
    protected URI getRepositoryUri(String repositoryName) throws ServiceCallException, StorageException, ProjectConfigurationException, URISyntaxException, BadRequestException {
        // Splitting first means a malformed name fails with ProjectConfigurationException, via the
        // passed factory, before any storage lookup; the second part is the slug searched among
        // the installation's repositories.
        Pair<String, String> splitRepositoryName = GitHubClientHelper.splitRepositoryName(repositoryName, ProjectConfigurationException::new);
        initializeAppInstallation(repositoryName);
        return getRepositoryUri(appInstallation, splitRepositoryName.getSecond(), accessTokenIndex);
    }

    private static URI getRepositoryUri(BitbucketInstallation appInstallation, String repositorySlug, AccessTokenIndex accessTokenIndex) throws ServiceCallException, StorageException, ProjectConfigurationException, BadRequestException, URISyntaxException {
        BitbucketCloudClient client = new BitbucketCloudClient(appInstallation.getInstallationUsername(), appInstallation.getClientKey(), appInstallation.getSharedSecret(), accessTokenIndex);
        // Only repositories the installation can list are found; a missing slug becomes
        // BadRequestException rather than an empty result.
        InstallationRepository repository = client.getInstallationRepositories().getRepositoryByName(repositorySlug)
                .orElseThrow(() -> new BadRequestException("Repository " + repositorySlug + " not found. This either does not exist or the installation is not allowed to access the repository."));
        // The clone URL from the response is converted to a URI for the base class.
        return UrlUtils.convertUriFromUrl(BitbucketUtils.getCloneUrlFromResponse(repository));
    }


    private void initializeAppInstallation(String repositoryName) throws ProjectConfigurationException, StorageException {
        appInstallation = getAppInstallation(appInstallation, repositoryName, storageSystem);
    }

    private static BitbucketInstallation getAppInstallation(BitbucketInstallation appInstallation, String repositoryName, SchemaAwareStorageSystem storageSystem) throws ProjectConfigurationException, StorageException {
        // A cached installation short-circuits the lookup, so a later repository name with a
        // different owner still gets the first installation.
        if (appInstallation != null) {
            return appInstallation;
        }
        Pair<String, String> splitRepositoryName = GitHubClientHelper.splitRepositoryName(repositoryName, ProjectConfigurationException::new);
        // The first part of the name selects the organization or user whose installation is
        // searched in storage.
        return BitbucketCloudRepositoryConnectorDescriptor.findInstallationForOrganizationOrUser(splitRepositoryName.getFirst(), storageSystem);
    }

}
