/*
 * Runs merge request annotation for Bitbucket Server pull requests, either for one identified pull
 * request or for every open pull request of a source branch. The provider wraps a client built
 * from credentials looked up under the sanitized repository name. The execute override either
 * hands a single identifier to the base class or lists open pull requests through the provider's
 * client and passes each one to processMergeRequest. The annotation work per pull request is done
 * by the trigger this class creates.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.core.authenticate.bitbucket.util.BitbucketServerPullRequest;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;

import java.util.List;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * For each merge request in the Bitbucket server repository executes {@link BitbucketServerMergeRequestAnnotationTrigger}.
 */
public class BitbucketServerMergeRequestUpdateTrigger
        extends MergeRequestUpdateTriggerBase<BitBucketServerMergeRequestProvider, BitbucketServerPullRequest.PullRequest> {

    @Override
    protected BitBucketServerMergeRequestProvider createMergeRequestProvider(
            SchemaAwareStorageSystem globalStorageSystem,
            SchemaAwareStorageSystem projectStorageSystem, String jobRepositoryName) throws StorageException {
        // This call dispatches to the override below, so the name is sanitized for the credential
        // lookup, while the provider is still given the unsanitized job repository name.
        ExternalCredentials credentials = extractCredentials(globalStorageSystem, projectStorageSystem,
                jobRepositoryName, ERepositoryConnector.BITBUCKET_SERVER);
        BitbucketServerClient client = new BitbucketServerClient(credentials.uri, credentials.username,
                credentials.password);
        return new BitBucketServerMergeRequestProvider(jobRepositoryName, client);
    }

    @Override
    protected void execute(MergeRequestIdentifier mergeRequestIdentifier, BitBucketServerMergeRequestProvider mergeRequestProvider,
                           MergeRequestIndex index, RepositoryRevisionIndex repositoryIndex)
            throws ServiceCallException, StorageException {

        // Long.MIN_VALUE is the only value meaning no specific pull request was given; any other
        // id, including 0 or a negative one, takes the single pull request path.
        if (mergeRequestIdentifier.id != Long.MIN_VALUE) {
            // a specific pull request was given, so only this one is processed
            super.execute(mergeRequestIdentifier, mergeRequestProvider, index, repositoryIndex);
            return;
        }

        // process all open pull requests for the source branch
        String sourceBranchRefId = getJobExtraParameter();
        BitbucketServerClient bitbucketServerClient = mergeRequestProvider.getClient();

        // An empty result means the loop does nothing, and no error is raised.
        List<BitbucketServerPullRequest.PullRequest> pullRequests = bitbucketServerClient.getOpenPullRequestsForSourceBranch(mergeRequestIdentifier.repositoryName,
                sourceBranchRefId);

        for (BitbucketServerPullRequest.PullRequest pullRequest : pullRequests) {
            // Each pull request gets its own identifier with the shared repository name and that
            // pull request's id, matching the identifier shape of the single pull request path.
            MergeRequestIdentifier mergeRequestIdentifierForPullRequest = new MergeRequestIdentifier(
                    mergeRequestIdentifier.repositoryName, pullRequest.getId());

            // pass on the pull request object we just received instead of fetching each pull request again
            super.processMergeRequest(mergeRequestIdentifierForPullRequest, pullRequest, mergeRequestProvider, index,
                    repositoryIndex);
        }

    }

    @Override
    protected ExternalCredentials extractCredentials(SchemaAwareStorageSystem globalStorageSystem,
                                                     SchemaAwareStorageSystem projectStorageSystem,
                                                     String repositoryName,
                                                     ERepositoryConnector connector) throws StorageException {
        // sanitize the repository name before looking up the credentials
        repositoryName = MergeRequestIndex.sanitizeRepositoryName(repositoryName);
        return super.extractCredentials(globalStorageSystem, projectStorageSystem, repositoryName, connector);
    }

    @Override
    protected MergeRequestAnnotationTriggerBase createMergeRequestAnnotationTrigger() {
        // A new trigger is made per call; because the trigger caches its client and credentials in
        // fields on first use, a fresh instance reads the credentials again.
        return new BitbucketServerMergeRequestAnnotationTrigger();
    }

}
