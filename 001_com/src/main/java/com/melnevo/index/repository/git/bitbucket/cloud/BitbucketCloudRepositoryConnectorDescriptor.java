/*
 * Sets up the Bitbucket Cloud connector during project configuration. init splits the configured
 * repository name into a team-or-user part and a repository part. It finds the app installation
 * for that team or user, builds a client from the installation, and looks the repository up among
 * the installation's repositories. From that it fills in the clone URL, token credentials and the
 * packed account identifier that BitbucketCloudRepositoryConnector later splits. When a project is
 * being created, init also requires the requesting user to be a collaborator. The remaining
 * overrides name the processor classes and the block parameter to wire in.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.core.authenticate.bitbucket.BitbucketCloudClient;
import com.melnevo.core.authenticate.bitbucket.BitbucketUtils;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketInstallationRepositories;
import com.melnevo.index.repository.git.common.AppBasedGitRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.github.GitHubClientHelper;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Descriptor for the {@link BitbucketCloudRepositoryConnector}.
 */
public class BitbucketCloudRepositoryConnectorDescriptor extends AppBasedGitRepositoryConnectorDescriptorBase {

    /**
     * Constructor
     */
    public BitbucketCloudRepositoryConnectorDescriptor() {
        super(ERepositoryConnector.BITBUCKET);
        hideOption("Enable Detailed Line Comments");
        hideOption("Ignore Yellow Findings For Comments");
    }

    /**
     * Returns the readable name of the Bitbucket connector.
     */
    public String getName() {
        return ERepositoryConnector.BITBUCKET.getReadableName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
        // The base initialisation runs first; the fields read below, such as repositoryName,
        // globalStorageSystem and accessTokenIndex, are used only after it.
        super.init(context);
        try {
            // Load the Bitbucket installation and set up the connector options
            Pair<String, String> parts = GitHubClientHelper.splitRepositoryName(this.repositoryName,
                    ProjectConfigurationException::new);
            String teamOrUser = parts.getFirst();
            // This local repositoryName shadows the field: it holds only the repository part,
            // while the field keeps the full configured name.
            String repositoryName = parts.getSecond();

            // Check if there is an app installation
            BitbucketCloudInstallationIndex.BitbucketInstallation appInstallation = findInstallationForOrganizationOrUser(teamOrUser, globalStorageSystem);
            BitbucketCloudClient client = new BitbucketCloudClient(appInstallation.getInstallationUsername(), appInstallation.getClientKey(), appInstallation.getSharedSecret(), accessTokenIndex);
            // The lookup uses the short repository name within the installation's repository list;
            // a repository the installation cannot see fails here with a configuration error.
            BitbucketInstallationRepositories.InstallationRepository repository = client.getInstallationRepositories().getRepositoryByName(repositoryName).orElseThrow(() -> new ProjectConfigurationException("Repository " + repositoryName + " not found. This either does not exist or the installation is not allowed to access the repository."));
            url = BitbucketUtils.getCloneUrlFromResponse(repository);
            username = "x-token-auth";
            // The password is the installation token obtained at configuration time, paired with
            // the fixed user "x-token-auth".
            password = client.getInstallationToken();
            // The connector accepts exactly four "#:#" parts, so the client's concatenated info
            // must itself hold three parts. With the URL that gives, for example,
            // "url#:#a#:#b#:#c".
            accountIdentifier = new AccountCredentials(url + "#:#" + client.getConcatenatedInfoForAccountIdentifier());

            // The collaborator check runs last, after url, username, password and
            // accountIdentifier are already assigned. A failure here still aborts init with an
            // exception.
            checkUserIsCollaborator(client, context);
        } catch (StorageException | ServiceCallException e) {
            // Storage and service-call failures are wrapped so init only throws
            // ProjectConfigurationException.
            throw new ProjectConfigurationException(e);
        }
    }


    /**
     * Find a {@link BitbucketCloudInstallationIndex.BitbucketInstallation} for a given organization or user.
     *
     * @param organizationOrUser Literally either the organization or the username.
     * @return The installation.
     */
    public static BitbucketCloudInstallationIndex.BitbucketInstallation findInstallationForOrganizationOrUser(String organizationOrUser,
                                                                                                              SchemaAwareStorageSystem globalStorageSystem) throws StorageException, ProjectConfigurationException {
        // The installation index is opened on every call; the method is static and keeps no state
        // between calls.
        BitbucketCloudInstallationIndex installationIndex =
                globalStorageSystem.openGlobalIndex(BitbucketCloudInstallationIndex.class, null);
        Optional<BitbucketCloudInstallationIndex.BitbucketInstallation> appInstallation =
                installationIndex.getBitbucketInstallationForTeamOrUsername(organizationOrUser);
        // The method either returns an installation or throws, so callers never receive an empty
        // result.
        if (appInstallation.isPresent()) {
            return appInstallation.get();
        } else {
            throw new ProjectConfigurationException("No installation found for organization or user " + organizationOrUser + ". Maybe you need to install the Bitbucket App first.");
        }
    }

    /**
     * This is the context-based overload, which decides whether the collaborator check applies at
     * all.
     */
    private void checkUserIsCollaborator(BitbucketCloudClient client, ConfigurationInitializationContext context) throws ProjectConfigurationException, ServiceCallException, StorageException {
        // The check applies only when the reason is PROJECT_CREATION; for any other initialisation
        // reason it is skipped.
        if (context.getReason() != ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION) {
            return;
        }
        // A project-creation context without a username cannot be checked, so it is rejected
        // outright.
        if (!context.getUsername().isPresent()) {
            throw new ProjectConfigurationException(
                    "May not create Bitbucket connector from a context without username!");
        }
        // This passes the field repositoryName, the full configured name, not the short part
        // computed in init.
        checkUserIsCollaborator(client, context.getUsername().get(), repositoryName);
    }

    /**
     * Verifies that the specified user is collaborator in the specified repository.
     */
    protected static void checkUserIsCollaborator(BitbucketCloudClient client, String username,
                                                  String repositoryName) throws ProjectConfigurationException, ServiceCallException, StorageException {
        // Membership is tested with List.contains, an exact and case-sensitive string match
        // against the returned usernames.
        List<String> usernames = client.getCollaboratorUsernames(repositoryName);
        if (!usernames.contains(username)) {
            throw new ProjectConfigurationException(
                    "Your user is not a collaborator for repository " + repositoryName
                            + " and thus is not allowed to create a Melnevo project for it!");
        }
    }

    /** {@inheritDoc} */
    @Override
    protected String getContentUpdaterBlockName() {
        // Block names are fully qualified class names.
        return BitbucketCloudContentUpdater.class.getName();
    }

    /** {@inheritDoc} */
    @Override
    protected String getChangeRetrieverBlockName() {
        // Like the content updater, the change retriever is identified by its fully qualified
        // class name.
        return BitbucketCloudChangeRetriever.class.getName();
    }

    /** {@inheritDoc} */
    @Override
    protected String getRepositoryNameBlockParameter() {
        // This must match the @ASolmeRioFieldParameter on
        // BitbucketCloudRepositoryConnector.repositoryName: parameter "bitbucket-repository",
        // attribute "name".
        return "bitbucket-repository.name";
    }

    /** {@inheritDoc} */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    protected Class<? extends ISolmeRioProcessor> getPullRequestSynchronizerClass() {
        // Casting through the raw Class type lets the synchronizer class be returned as the
        // required wildcard type; the suppression covers that unchecked step.
        return (Class<? extends ISolmeRioProcessor>) (Class) BitbucketCloudMergeRequestSynchronizer.class;
    }

    /** {@inheritDoc} */
    @Override
    protected Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass() {
        return BitbucketCloudMergeRequestAnnotationTrigger.class;
    }
}
