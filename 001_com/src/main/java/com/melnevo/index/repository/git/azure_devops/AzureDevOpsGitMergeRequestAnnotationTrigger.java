/*
 * Reports analysis results back to an Azure DevOps pull request in three ways: a pass or fail
 * status, a findings badge in the description, and inline comment threads. A single client is
 * created lazily from the connector's stored credentials. Both entry points, createCommitStatus
 * and addInlineComments, initialize it first and then reuse it. Failures while posting the status
 * or writing the description are logged and swallowed. Failures while reading the pull request or
 * handling comments propagate as ServiceCallException. Inline comments are rebuilt on each run:
 * existing Melnevo comments are deleted first, then new threads are posted, grouped by file and
 * start line.
 */
package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.core.tfs.IPullRequestRestClient;
import com.melnevo.core.tfs.TimeoutRetryPolicy;
import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.merge_request.MergeRequestAnnotationInput;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;

/** Updates the description of pull requests with annotations on Azure DevOps Git. */
public class AzureDevOpsGitMergeRequestAnnotationTrigger extends MergeRequestAnnotationTriggerBase {

    /**
     * Cached after the first successful initialization and never reset, so later calls keep the
     * repository of the first connector seen.
     */
    private AzureDevOpsGitClient client;

    /**
     * Returns early when a client exists, so the connector and storage are read only on the first
     * call.
     */
    private void initializeClient(ConnectorConfiguration connector) throws ServiceCallException {
        try {
            if (client != null) {
                return;
            }

            // Reads the credentials for this connector from global storage.
            ExternalCredentials credentials = MergeRequestUpdateTriggerBase.extractCredentials(connector,
                    indexLayer.openGlobalStorageSystem());

            client = new AzureDevOpsGitClient(credentials, getRepositoryName(connector), TimeoutRetryPolicy.SYSTEM_DEFAULT);
        } catch (StorageException | ProjectConfigurationException e) {
            // Wraps storage and configuration errors so callers deal only with
            // ServiceCallException; the cause's message is appended after the fixed text.
            throw new ServiceCallException("Could not initialize Azure DevOps client " + e.getMessage(), e);
        }
    }

    @Override
    protected void createCommitStatus(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
                                      MergeRequestAnnotationInput input) throws ServiceCallException {
        // Must run first, because both helpers below use the client field.
        initializeClient(schedulingParams.connector);
        postBuildStatus(input, schedulingParams.linkProvider);
        // Runs after the status is posted, so a failure to read the pull request here still leaves
        // the status in place.
        addFindingsBadge(schedulingParams, input);
    }

    private void postBuildStatus(MergeRequestAnnotationInput input, MelnevoCommitLinkProvider linkProvider) {
        IPullRequestRestClient.PullRequestStatus pullRequestStatus = createPullRequestStatus(input,
                linkProvider);
        try {
            // The merge request id is a long and is narrowed to int for the status call.
            client.createPullRequestStatus(client.getRepositoryName(), (int) input.mergeRequest.getId(),
                    pullRequestStatus);
        } catch (ServiceCallException e) {
            // Logged rather than thrown, so a failed status does not stop the badge update that
            // follows.
            getLogger().error("Voting failed: " + e.getMessage(), e);
        }
    }

    private static IPullRequestRestClient.PullRequestStatus createPullRequestStatus(MergeRequestAnnotationInput input,
                                                                                    MelnevoCommitLinkProvider linkProvider) {
        // The status links to the merge request details page built from the link provider.
        String targetUrl = input.createMergeRequestDetailsLink(linkProvider);

        String state = "succeeded";
        String description = "No new Melnevo findings";
        // Only findings that count for voting decide the state: zero gives "succeeded", and any
        // positive count gives "failed" with, for example, "3 new Melnevo findings".
        int addedFindingsForVoting = input.getAddedFindingsForVoting().size();
        if (addedFindingsForVoting > 0) {
            state = "failed";
            // The singular text is built first, and pluralize adjusts it for the count.
            description = addedFindingsForVoting + " new Melnevo finding";
            description = StringUtils.pluralize(description, addedFindingsForVoting);
        }

        return new IPullRequestRestClient.PullRequestStatus(
                state,
                description,
                new IPullRequestRestClient.StatusContext(
                        "Melnevo",
                        "melnevo-findings"
                ),
                targetUrl
        );
    }

    /**
     * Adds the Melnevo findings badge to the pull request description. Previously added badges will be updated.
     */
    private void addFindingsBadge(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
                                  MergeRequestAnnotationInput input) throws ServiceCallException {
        // Badge markdown is built from the input's findings and the link provider.
        String badgeAsMarkdown = input.buildMergeRequestFindingsBadgeAsMarkdown(schedulingParams.linkProvider);
        // Any position other than TOP passes false.
        boolean badgeAtTopPosition = getFindingsBadgePosition(schedulingParams.connector) == CommitVotingTriggerBase.EFindingsBadgePosition.TOP;

        // The description is read from the server, so the update starts from its current text; a
        // failed read throws.
        IPullRequestRestClient.PullRequest pullRequest = client.getPullRequest(input.mergeRequest.getId());
        // The two markdown comment markers enclose the badge, which lets the base class find and
        // replace a badge from an earlier run instead of adding another.
        updateDescription(pullRequest.getDescription(), badgeAsMarkdown,
                "[//]: # (Melnevo start)",
                "[//]: # (Melnevo end)",
                badgeAtTopPosition,
                newDescription -> {
                    // Write failures are logged and not rethrown, unlike a failure to read the
                    // pull request above.
                    try {
                        client.updatePullRequestDescription(
                                client.getRepositoryName(),
                                pullRequest.getId(),
                                new IPullRequestRestClient.PullRequestDescription(newDescription)
                        );
                    } catch (ServiceCallException e) {
                        getLogger().error("Updating pull request with findings badge failed: " + e.getMessage(), e);
                    }
                });
    }

    @Override
    protected void addInlineComments(CommitVotingTriggerBase.SchedulingParameters schedulingParams, MergeRequestAnnotationInput input,
                                     List<IReviewComment> reviewComments) throws ServiceCallException {
        // This entry point initializes the client too, since it does not rely on
        // createCommitStatus having run.
        initializeClient(schedulingParams.connector);

        String repositoryName = client.getRepositoryName();
        // The long id is narrowed to int, which the thread and comment calls expect.
        int pullRequestId = (int) input.mergeRequest.getId();

        // Old Melnevo comments are removed first, so that findings are not posted twice on
        // repeated runs.
        deleteExistingPullRequestComments(repositoryName, pullRequestId);
        // Runs only after the deletions have finished; if a deletion throws, no new threads are
        // posted.
        createAndPostPullRequestComments(reviewComments, repositoryName, pullRequestId);
    }

    /**
     * Deletes the existing Melnevo inline comments on the pull request.
     */
    private void deleteExistingPullRequestComments(String repositoryName, int pullRequestId) throws ServiceCallException {
        // Threads arrive already limited to non-deleted, file-bound threads holding at least one
        // Melnevo comment.
        ListMap<Integer, IPullRequestRestClient.ThreadComment> threadToCommentsMap = client.getMelnevoThreadToCommentsMap(repositoryName, pullRequestId);
        for (int threadId : threadToCommentsMap.getKeys()) {
            // Threads can also hold comments from other users, so only Melnevo comments are
            // deleted and the other comments stay.
            List<IPullRequestRestClient.ThreadComment> melnevoComments = CollectionUtils.filter(
                    threadToCommentsMap.getCollection(threadId),
                    threadComment -> isMelnevoComment(threadComment.getContent()));

            // Each comment is deleted with its own call; a failing call stops the loop and leaves
            // the remaining comments.
            for (IPullRequestRestClient.ThreadComment comment : melnevoComments) {
                client.deletePullRequestComment(
                        repositoryName,
                        pullRequestId,
                        threadId,
                        comment.getId());
            }
        }
    }

    /**
     * Adds Melnevo Inline findings to the pull request.
     */
    private void createAndPostPullRequestComments(List<IReviewComment> reviewComments, String repositoryName, int pullRequestId) throws ServiceCallException {
        // Collects the threads for all files before any is posted.
        List<IPullRequestRestClient.PullRequestThread> threadsToBeAdded = new ArrayList<>();

        // groupingBy builds a HashMap by default, so the order of files is not the input order.
        Map<String, List<IReviewComment>> pathToFindings = reviewComments.stream().collect(
                Collectors.groupingBy(commentProvider -> commentProvider.getLocation().getUniformPath()));

        pathToFindings.forEach((path, reviewCommentsForPath) -> threadsToBeAdded.addAll(getInlineCommentsForPath(path, reviewCommentsForPath)));

        // Threads are posted one by one; if a call fails, the later threads are not posted,
        // although the old comments are already gone.
        for (IPullRequestRestClient.PullRequestThread thread : threadsToBeAdded) {
            client.createPullRequestThread(repositoryName, pullRequestId, thread);
        }
    }

    private static List<IPullRequestRestClient.PullRequestThread> getInlineCommentsForPath(String path, List<IReviewComment> reviewComments) {
        List<IPullRequestRestClient.PullRequestThread> fileComments = new ArrayList<>();

        Map<Integer, List<IReviewComment>> lineToFindingsMap = reviewComments.stream().collect(
                Collectors.groupingBy(IReviewComment::getStartLine));

        lineToFindingsMap.forEach((line, reviewCommentsForLine) -> {
            String text = createInlineCommentMarkdownContent(reviewCommentsForLine);
            fileComments.add(new IPullRequestRestClient.PullRequestThread(path, text, line));
        });

        return fileComments;
    }

    /**
     * Ties this trigger to the Azure DevOps Git connector type.
     */
    @Override
    protected ERepositoryConnector getRepositoryConnector() {
        return ERepositoryConnector.AZURE_DEVOPS_GIT;
    }
}
