package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketCodeStatus;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketPullRequestChanges;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketPullRequestDiffs;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketServerPullRequest;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketServerPullRequestComment;
import com.melnevo.core.authenticate.bitbucket.util.CommitStatus;
import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestAnnotationInput;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudMergeRequestAnnotationTrigger;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Votes on a merge request with the Melnevo findings and creates inline comments for each finding.
 */
public class BitbucketServerMergeRequestAnnotationTrigger extends MergeRequestAnnotationTriggerBase {

    /** Marks the start of the Melnevo section in the pull request description */
    public static final String MARKER_START = "[//]: # (Melnevo start)";

    /** Marks the end of the Melnevo section in the pull request description */
    public static final String MARKER_END = "[//]: # (Melnevo end)";

    /** The message Bitbucket returns when posting a comment on an outdated pull request */
    private static final String OUTDATED_PULL_REQUEST_MESSAGE = "You are attempting to add a comment on an out-of-date pull request";

    /**
     * Created lazily on first use and then reused for every later call on this trigger instance,
     * so credentials are read only once.
     */
    private BitbucketServerClient client;
    private ExternalCredentials credentials;

    /**
     * Order matters: the client must exist before any call, and the review vote is set before the
     * build status and the description badge are updated.
     */
    @Override
    protected void createCommitStatus(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input) throws StorageException, ServiceCallException {
        initializeClient(schedulingParams.connector);
        String bitbucketRepositoryName = getBitbucketRepositoryName(schedulingParams.connector);
        reviewPullRequest(bitbucketRepositoryName, input);
        postBuildStatus(schedulingParams, input);
        addFindingsBadge(bitbucketRepositoryName,
                getFindingsBadgePosition(schedulingParams.connector), input,
                schedulingParams.linkProvider);
    }

    /**
     * Initializes the Bitbucket client once, otherwise returns early
     */
    private void initializeClient(ConnectorConfiguration connector) throws StorageException {
        // Once set, the client and credentials are never refreshed, even if a different connector
        // is passed later.
        if (client != null) {
            return;
        }
        credentials = MergeRequestUpdateTriggerBase.extractCredentials(connector, indexLayer.openGlobalStorageSystem());
        client = new BitbucketServerClient(credentials.uri, credentials.username, credentials.password);
    }

    /**
     * Approves (or marks as needing work) the given merge request in Bitbucket
     */
    private void reviewPullRequest(String bitbucketRepositoryName, MergeRequestAnnotationInput input) {
        // Only two outcomes exist: APPROVED when no findings were added for voting, NEEDS_WORK
        // otherwise.
        BitbucketCodeStatus.CodeStatus codeStatus;

        // We approve the pull request/merge request if there are 0 added findings. We "need work" if at least one
        // finding was added, even if it might be small.
        if (input.getAddedFindingsForVoting().size() == 0) {
            codeStatus = BitbucketCodeStatus.ECodeStatus.APPROVED.getStatus();
        } else {
            codeStatus = BitbucketCodeStatus.ECodeStatus.NEEDS_WORK.getStatus();
        }

        // A failed review update is only logged, so the build status and badge are still posted
        // afterwards.
        try {
            client.putPullRequestReview(bitbucketRepositoryName, input.mergeRequest.getId(),
                    credentials.username, codeStatus);
        } catch (UnsupportedEncodingException | ServiceCallException e) {
            getLogger().error("Setting pull request review status failed: " + e.getMessage(), e);
        }
    }

    /**
     * Posts the build status with all quality evaluations.
     *
     * @param schedulingParams transient scheduling state
     * @param input            analyzed findings of this commit
     */
    private void postBuildStatus(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input) {
        // Build status voting is opt-in per connector; when disabled, only the review vote and
        // badge are written.
        if (!isVoteAsBuildStatusEnabled(schedulingParams.connector)) {
            return;
        }
        // Reuses the cloud trigger's status builder, so both connectors report the same status
        // content.
        CommitStatus commitStatus = BitbucketCloudMergeRequestAnnotationTrigger.createCommitStatus(input,
                schedulingParams.linkProvider);
        // Failures are logged and not rethrown, so the badge update still runs.
        try {
            client.postNewCommitStatus(commitStatus, schedulingParams.latestLogForConnector.getRevision());
        } catch (UnsupportedEncodingException | ServiceCallException e) {
            getLogger().error("Voting failed: " + e.getMessage(), e);
        }
    }

    /**
     * Adds a findings info badge to the pull request description.
     *
     * @param bitbucketRepositoryName the Bitbucket name of the repository
     * @param position                the position where the findings badge should be added to the pull request description
     * @param input                   the {@link MergeRequestAnnotationInput} for the merge request
     * @param linkProvider            The {@link MelnevoCommitLinkProvider} to use for the respective repository.
     */
    private void addFindingsBadge(String bitbucketRepositoryName, EFindingsBadgePosition position,
                                  MergeRequestAnnotationInput input, MelnevoCommitLinkProvider linkProvider)
            throws ServiceCallException {
        // Unlike the other steps, failures here propagate as ServiceCallException to the caller.
        String badgeAsMarkdown = input.buildMergeRequestFindingsBadgeAsMarkdown(linkProvider);

        boolean badgeAtTopPosition = position == EFindingsBadgePosition.TOP;

        BitbucketServerPullRequest.PullRequest pullRequest = client.getPullRequest(input.mergeRequest.getId(),
                bitbucketRepositoryName);

        // The marker pair delimits the Melnevo section, so a later run replaces its own badge
        // instead of appending another. The pull request version fetched just above is sent with
        // the update.
        updateDescription(pullRequest.getDescription(), badgeAsMarkdown, MARKER_START, MARKER_END,
                badgeAtTopPosition,
                newDescription -> client.putPullRequestDescription(bitbucketRepositoryName,
                        input.mergeRequest.getId(), pullRequest.getVersion(), newDescription,
                        pullRequest.getReviewers()));
    }

    @Override
    protected void addInlineComments(SchedulingParameters schedulingParams,
                                     MergeRequestAnnotationInput input,
                                     List<IReviewComment> reviewComments)
            throws ServiceCallException {
        // The client may not exist yet if inline comments run before the commit status; a storage
        // failure skips commenting entirely.
        try {
            initializeClient(schedulingParams.connector);
        } catch (StorageException e) {
            getLogger().error("Could not initialize Bitbucket client " + e.getMessage(), e);
            return;
        }

        String bitbucketRepositoryName = getBitbucketRepositoryName(schedulingParams.connector);

        BitbucketPullRequestChanges.PullRequestChanges changes = client.getPullRequestChanges(bitbucketRepositoryName,
                input.mergeRequest.getId());

        // Old Melnevo comments are removed before new ones are posted, so each finding has only
        // one comment.
        deleteExistingPullRequestComments(changes.getValues(), bitbucketRepositoryName, input.mergeRequest);

        BitbucketPullRequestDiffs.PullRequestDiffs diffs = client.getPullRequestDiff(bitbucketRepositoryName,
                input.mergeRequest.getId());

        List<BitbucketServerPullRequestComment.PullRequestInlineComment> commentsToBeAdded = BitbucketServerUtils
                .createInlineCommentsFromFindings(changes, reviewComments, diffs);
        // Each comment is posted on its own; one failure is logged and the remaining comments are
        // still attempted.
        for (BitbucketServerPullRequestComment.PullRequestInlineComment comment : commentsToBeAdded) {
            try {
                client.postPullRequestComment(bitbucketRepositoryName, input.mergeRequest.getId(), comment);
            } catch (ServiceCallException e) {
                logServiceCallFailures(e);
            } catch (UnsupportedEncodingException e) {
                getLogger().error("Posting pull request comment failed: " + e.getMessage(), e);
            }
        }
    }

    /**
     * A 409 whose body carries the outdated pull request message is expected when new commits
     * arrive during voting, so it is only a warning; every other failure is an error.
     */
    private void logServiceCallFailures(ServiceCallException e) {
        if (e.getStatusCode() == 409 && e.getRequestBody().contains(OUTDATED_PULL_REQUEST_MESSAGE)) {
            getLogger()
                    .warn("Pull request became outdated while commenting. This can happen if new commits are pushed while voting on an older commit. "
                            + "Melnevo will comment on the new latest commit instead and skip commit " + jobDescriptor.getSchedulingCommit(), e);
        } else {
            getLogger().error("Posting pull request comment failed: " + e.getMessage(), e);
        }
    }

    /**
     * Deletes comments from previous Melnevo analyses so that there is only one comment per finding in a pull request.
     */
    private void deleteExistingPullRequestComments(List<BitbucketPullRequestChanges.DiffPath> diffChangedPaths,
                                                   String bitbucketRepositoryName,
                                                   MergeRequest mergeRequest) throws ServiceCallException {
        // Comments are fetched per changed path, so comments on paths no longer in the diff are
        // not deleted.
        for (BitbucketPullRequestChanges.DiffPath diffPath : diffChangedPaths) {
            List<BitbucketServerPullRequestComment.PullRequestComment> pullRequestComments = client.getPullRequestCommentsForPath(
                    bitbucketRepositoryName, mergeRequest.getId(),
                    diffPath.getPath());

            // filter the retrieved comments for comments which were made by Melnevo to avoid deleting other comments
            // we filter based on whether the comment starts with the "no_entry" or "warning" emoji
            pullRequestComments = CollectionUtils.filter(pullRequestComments,
                    comment -> StringUtils.startsWithOneOf(comment.getText(), ":no_entry: ", ":warning: "));

            // Comments with replies are only deleted if Melnevo is considered admin.
            boolean melnevoIsAdmin = !EFeatureToggle.DISABLE_AUTOMATIC_WEBHOOK_CREATION.isEnabled();
            // Comments that have replies are kept unless automatic webhook creation is enabled;
            // comments without replies are always deleted.
            for (BitbucketServerPullRequestComment.PullRequestComment comment : pullRequestComments) {
                // Only matters for comments that already passed the emoji prefix filter above.
                if (!comment.getReplies().isEmpty() && !melnevoIsAdmin) {
                    continue;
                }

                deleteComment(comment, bitbucketRepositoryName, mergeRequest);
            }
        }
    }

    /**
     * Deletes a comment together with all its replies
     */
    private void deleteComment(BitbucketServerPullRequestComment.PullRequestComment comment,
                               String bitbucketRepositoryName,
                               MergeRequest mergeRequest) throws ServiceCallException {
        // Replies are deleted before their parent, depth first, since a parent is removed only
        // after all its replies.
        if (!comment.getReplies().isEmpty()) {
            for (BitbucketServerPullRequestComment.PullRequestComment reply : comment.getReplies()) {
                // recursively delete all replies
                deleteComment(reply, bitbucketRepositoryName, mergeRequest);
            }
        }
        client.deletePullRequestComment(bitbucketRepositoryName,
                mergeRequest.getId(), comment.getId(), comment.getVersion());
    }

    /**
     * Turns "project/repo" into "project/repos/repo" in lowercase; only the first slash is
     * replaced.
     */
    private static String getBitbucketRepositoryName(ConnectorConfiguration connector) {
        return getRepositoryName(connector).replaceFirst("/", "/repos/").toLowerCase();
    }


    @Override
    protected ERepositoryConnector getRepositoryConnector() {
        return ERepositoryConnector.BITBUCKET_SERVER;
    }
}
