/*
 * Publishes the findings for a pull request's latest commit as one completed GitHub check run.
 * createCommitStatus builds the authenticated client and the check run and keeps both in fields.
 * annotateMergeRequestWithComments then posts the check run directly or defers to the base class,
 * and addInlineComments attaches line annotations before posting. So createCommitStatus must run
 * first. If it fails, both fields stay null and the later steps post nothing.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.merge_request.MergeRequestAnnotationInput;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.data.CheckRunUtils;
import com.melnevo.index.repository.git.github.services.GitHubCheckRunService;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.List;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.egit.github.core.RepositoryId;
import org.eclipse.egit.github.core.client.GitHubClient;

/** A {@link MergeRequestAnnotationTriggerBase} implementation for GitHub. */
public class GitHubMergeRequestAnnotationTrigger extends MergeRequestAnnotationTriggerBase {

	/**
	 * Null when the client could not be created, in which case posting is skipped.
	 */
	private GitHubClient client;
	/**
	 * Its repositoryName, in owner/name form, also identifies the target repository when the check
	 * run is posted.
	 */
	private GitHubClientHelper clientHelper;
	/**
	 * Stays null if createCommitStatus fails; the later steps then skip the check run.
	 */
	private CheckRun checkRun;

	/** Creates the GitHub client and prepares the check run for the commit. */
	@Override
	protected void createCommitStatus(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input) throws StorageException {
		// Both the installation index and the access token index are opened from the global
		// partition.
		SchemaAwareStorageSystem globalPartition = indexLayer.openGlobalStorageSystem();
		clientHelper = new GitHubClientHelper(getRepositoryName(schedulingParams.connector),
				globalPartition.openGlobalIndex(GitHubInstallationIndex.class, null));
		AccessTokenIndex accessTokenIndex = globalPartition.openGlobalIndex(AccessTokenIndex.class, null);

		// An empty or missing identifier falls back to "melnevo", giving the check name
		// "melnevo-findings".
		String contextIdentifier = schedulingParams.connector.getOptionValue("Context identifier");
		contextIdentifier = StringUtils.defaultIfNullOrEmpty(contextIdentifier, "melnevo");

		// Only RepositoryException and ServiceCallException are caught, so StorageException still
		// propagates to the caller.
		try {
			// RepositoryException::new makes configuration problems, such as no installation for
			// the owner, land in the catch below.
			client = clientHelper.createGitHubClient(serverOptionIndex, accessTokenIndex, RepositoryException::new);

			checkRun = buildCheckRun(isVotingEnabled(schedulingParams.connector), contextIdentifier, schedulingParams,
					input);
		} catch (RepositoryException | ServiceCallException e) {
			// Cleared so that values from an earlier call on this instance cannot be posted after
			// a failure.
			client = null;
			checkRun = null;
			getLogger().error("Voting failed: " + e.getMessage(), e);
		}
	}

	private static CheckRun buildCheckRun(boolean isVotingEnabled, String contextIdentifier,
			CommitVotingTriggerBase.SchedulingParameters schedulingParams, MergeRequestAnnotationInput input) {

		// The check run is attached to the revision of the latest log entry for this connector.
		String commitHash = schedulingParams.latestLogForConnector.getRevision();
		CheckRun checkRun = new CheckRun(contextIdentifier + "-findings", commitHash);

		checkRun.setDetailsUrl(input.createMergeRequestDetailsLink(schedulingParams.linkProvider));

		// Example: with voting enabled, 3 added findings give action_required and none give
		// success. With voting disabled the result is always neutral.
		if (!isVotingEnabled) {
			checkRun.setConclusion("neutral");
		} else if (input.getAddedFindingsForVoting().size() == 0) {
			checkRun.setConclusion("success");
		} else {
			checkRun.setConclusion("action_required");
		}

		// Annotations are left out here. addInlineComments adds them when line comments are
		// enabled.
		CheckRun.Output checkRunOutput = CheckRunUtils.createCheckRunOutputWithoutAnnotations(isVotingEnabled,
				input.getAddedFindingsForVoting(), schedulingParams.linkProvider,
				input.buildMergeRequestFindingsBadgeAsMarkdown(schedulingParams.linkProvider));

		checkRun.setOutput(checkRunOutput);
		// The timestamp uses local time, formatted with the CheckRunUtils ISO 8601 pattern.
		checkRun.setCompletedAt(LocalDateTime.now().format(CheckRunUtils.ISO_8601_FORMAT));
		checkRun.setStatus("completed");

		return checkRun;
	}

	/**
	 * Creates the check run directly if detailed line comments are disabled,
	 * otherwise adds the comments as annotations.
	 */
	@Override
	protected void annotateMergeRequestWithComments(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input) throws ServiceCallException, StorageException {
		// Without line comments, the check run is posted as built, with no annotations.
		if (!isDetailedLineCommentsEnabled(schedulingParams.connector)) {
			callCheckRunCreationService();
			return;
		}

		super.annotateMergeRequestWithComments(schedulingParams, input);
	}

	/** {@inheritDoc} */
	@Override
	protected void addInlineComments(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input, List<IReviewComment> reviewComments) {

		if (checkRun == null) {
			return;
		}
		// Overwrites any annotations on the output with those made from the given review comments.
		List<CheckRun.CheckRunAnnotation> annotations = CheckRunUtils.createAnnotations(reviewComments);

		checkRun.getOutput()
				.setAnnotations(CollectionUtils.toArray(annotations,
						CheckRun.CheckRunAnnotation.class));
		// Refreshes the completion time to the moment of posting.
		checkRun.setCompletedAt(LocalDateTime.now().format(CheckRunUtils.ISO_8601_FORMAT));

		callCheckRunCreationService();
	}

	private void callCheckRunCreationService() {
		// Guards against the state left by a failed createCommitStatus.
		if (client == null || checkRun == null) {
			return;
		}
		try {
			new GitHubCheckRunService(client)
					.createCheckRun(RepositoryId.createFromId(clientHelper.repositoryName), checkRun);
		} catch (IOException e) {
			// A failed post is only logged, so the caller carries on.
			getLogger().error("Voting failed: " + e.getMessage(), e);
		}
	}

	/** Always votes on GitHub merge requests. */
	@Override
	protected boolean shouldVoteOnMergeRequest(ConnectorConfiguration connector) {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	protected ERepositoryConnector getRepositoryConnector() {
		return ERepositoryConnector.GITHUB;
	}
}
