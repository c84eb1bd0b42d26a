/*
 * Configures a Bitbucket Server repository connector: it exposes the vote-as-build-status option,
 * validates the repository name and server version during init, keeps the push and pull request
 * web hook in place, and names the trigger, synchronizer and block classes for the base
 * descriptor. init must run before ensureHookIsConfigured, since init creates the client field and
 * rewrites repositoryName into the path form the hook calls use. Any service call failure during
 * init is turned into a ProjectConfigurationException.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.core.authenticate.bitbucket.BitbucketUtils;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketWebHooks;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.github.GitHubClientHelper;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.version.Version;

public class BitbucketServerRepositoryConnectorDescriptor extends WebHookBasedGitRepositoryConnectorDescriptorBase {

    public static final String VOTE_AS_BUILD_STATUS_OPTION_NAME = "Vote as build status";
    /**
     * With the default of false, the build status is not used for voting unless the option is
     * switched on.
     */
    public static final boolean VOTE_AS_BUILD_STATUS_DEFAULT = false;

    @ConfigExposed(name = VOTE_AS_BUILD_STATUS_OPTION_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "When enabled, Melnevo will vote on the pull request by updating the build status. Please note that if this option is enabled and there are findings added to the pull request, the build status will be updated to 'FAILED' and the pull request might not be merged depending on the set Bitbucket merge checks.")
    protected boolean voteAsBuildStatus = VOTE_AS_BUILD_STATUS_DEFAULT;

    /**
     * The legacy service end point for registering web hooks. Existing active hooks pointing to it are updated to
     * point to {@link #BITBUCKET_HOOK_END_POINT}.
     */
    public static final String LEGACY_BITBUCKET_HOOK_END_POINT = "bitbucket-server-hook";

    /**
     * Like the legacy end point, this is appended directly to the server base URL without adding a
     * separator.
     */
    public static final String BITBUCKET_HOOK_END_POINT = "api/bitbucket-server/web-hook";

    /**
     * Created in init and reused for the repository lookup, the version check and all web hook
     * calls.
     */
    private BitbucketServerClient client;

    public BitbucketServerRepositoryConnectorDescriptor() {
        super(ERepositoryConnector.BITBUCKET_SERVER);
    }

    public String getName() {
        return ERepositoryConnector.BITBUCKET_SERVER.getReadableName();
    }

    @Override
    public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
        super.init(context);

        // The name's shape is checked before it is rewritten, and the exception factory makes a
        // failure surface as a configuration error.
        GitHubClientHelper.splitRepositoryName(repositoryName, ProjectConfigurationException::new);

        // The client is built while url still holds the configured server address, because the
        // next steps replace url with the clone URL.
        client = new BitbucketServerClient(url, username, password);

        // Every slash is replaced and the result lowercased, so for example "PROJ/my-repo" becomes
        // "proj/repos/my-repo".
        repositoryName = repositoryName.replaceAll("/", "/repos/").toLowerCase();

        try {
            // The configured url is overwritten with the clone URL read from the repository
            // response.
            url = BitbucketUtils.getCloneUrlFromResponse(client.getBitbucketRepository(getRepositoryName()));

            checkServerVersion();
        } catch (ServiceCallException e) {
            throw new ProjectConfigurationException(e);
        }
    }

    private void checkServerVersion() throws ServiceCallException, ProjectConfigurationException {
        String currentVersion = client.getServerVersion();
        // The Version(5, 10) floor matches the 5.10.0 named in the error message.
        Version minimumVersion = new Version(5, 10);
        if (isOutdatedServerVersion(minimumVersion, currentVersion)) {
            throw new ProjectConfigurationException(
                    "Minimum required Bitbucket Server version is 5.10.0. Please update your server from version " +
                            currentVersion + " to be able to use this connector.");
        }
    }

    /**
     * Installs a web hook for notifying Melnevo about push and pull request events on the Bitbucket repository. If
     * there's a matching legacy hook, updates its end point instead. Our hook matching logic is very lenient: It just
     * checks for existing active web hooks for the events we need, regardless of the name of the web hook and any
     * filter patterns configured as long as we can match the URL.
     */
    @Override
    protected void ensureHookIsConfigured()
            throws StorageException, ServiceCallException, UnsupportedEncodingException {

        String legacyEndPoint = BaseUrlOption.getBaseUrl(serverOptionIndex) + LEGACY_BITBUCKET_HOOK_END_POINT;
        String newEndPoint = BaseUrlOption.getBaseUrl(serverOptionIndex) + BITBUCKET_HOOK_END_POINT;
        // A hook only counts as matching if it has all six events; extra events on the hook are
        // allowed because containsAll only checks inclusion.
        String[] events = {"repo:refs_changed", "pr:opened", "pr:modified", "pr:merged", "pr:declined", "pr:deleted"};

        List<BitbucketWebHooks.WebHook> webHooks = client.getRepositoryWebHooks(repositoryName);
        // Only the first active legacy hook with all events is re-pointed, even if several match.
        Optional<BitbucketWebHooks.WebHook> legacyMatchingHook = webHooks.stream().filter(webHook -> webHook.isActive()
                && legacyEndPoint.equals(webHook.getUrl())
                && CollectionUtils.asHashSet(webHook.getEvents()).containsAll(Arrays.asList(events))).findFirst();

        if (legacyMatchingHook.isPresent()) {
            client.updateRepositoryWebHook(
                    legacyMatchingHook.get().getId(), getRepositoryName(), newEndPoint, events);
            // Returning here avoids creating a second hook, since the updated hook now points at
            // the new end point with the needed events.
            return;
        }

        // Inactive hooks, or hooks that lack any of the events, do not count, so in that case a
        // new hook is created alongside them.
        boolean hasMatchingHook = webHooks.stream()
                .anyMatch(webHook -> webHook.isActive()
                        && newEndPoint.equals(webHook.getUrl())
                        && CollectionUtils.asHashSet(webHook.getEvents()).containsAll(Arrays.asList(events)));

        if (!hasMatchingHook) {
            client.createRepositoryWebHook(getRepositoryName(), newEndPoint, events);
        }
    }

    @Override
    protected Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass() {
        return BitbucketServerMergeRequestAnnotationTrigger.class;
    }

    @Override
    protected Class<? extends ISolmeRioProcessor> getPullRequestSynchronizerClass() {
        return BitbucketServerMergeRequestSynchronizer.class;
    }

    @Override
    protected String getChangeRetrieverBlockName() {
        // The block is referred to by its fully qualified class name, not by a class object; the
        // content updater below is named the same way.
        return BitbucketServerChangeRetriever.class.getName();
    }

    @Override
    protected String getContentUpdaterBlockName() {
        return BitbucketServerContentUpdater.class.getName();
    }

}
