/*
 * Keeps a GitLab merge request annotated in two ways: createCommitStatus writes a findings badge
 * into the request description between HTML comment markers, and addInlineComments syncs per-line
 * review discussions. Both paths first call initializeClient, which builds the shared GitLabClient
 * from the connector's credentials once and reuses it on later calls. Inline syncing lists
 * existing discussions and keeps those that isMelnevoComment accepts. It then matches them to
 * freshly built notes by text with all whitespace removed, so a rerun posts only notes that are
 * new and resolves the discussions that are no longer produced.
 */
package com.melnevo.index.repository.git.gitlab;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.merge_request.MergeRequestAnnotationInput;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.gitlab.data.GitLabDiscussion;
import com.melnevo.index.repository.git.gitlab.data.GitLabMergeRequest;
import com.melnevo.index.repository.git.gitlab.data.GitLabNote;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Attempts to clear findings from previous runs by looking for "Melnevo
 * begin" and "Melnevo end" as a comment delimiter.
 */
public class GitLabMergeRequestAnnotationTrigger extends MergeRequestAnnotationTriggerBase {

	/**
	 * These two HTML comments are passed to updateDescription as the delimiters of the badge
	 * block; HTML comments do not render in GitLab Markdown.
	 */
	private static final String MARKER_START = "<!-- Melnevo begin -->";
	private static final String MARKER_END = "<!-- Melnevo end -->";

	/**
	 * Matches runs of whitespace; normalizeNote deletes every match, so changed line breaks or
	 * indentation do not make an otherwise equal note look different.
	 */
	private static final Pattern ALL_WHITESPACE = Pattern.compile("\\s+", Pattern.DOTALL);

	/**
	 * Stays null until the first createCommitStatus or addInlineComments call, then is reused for
	 * the lifetime of this trigger instance.
	 */
	private GitLabClient client;

	private void initializeClient(ConnectorConfiguration connector)
			throws StorageException {
		// Only the first call builds a client; later calls keep the existing one even if a
		// different connector is passed.
		if (client != null) {
			return;
		}
		// The credential URI and password read from the global storage system are the only inputs
		// to the client.
		ExternalCredentials credentials = MergeRequestUpdateTriggerBase.extractCredentials(connector,
				indexLayer.openGlobalStorageSystem());
		client = new GitLabClient(credentials.uri, credentials.password);
	}

	@Override
	protected void createCommitStatus(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input) throws StorageException,
			ServiceCallException {
		initializeClient(schedulingParams.connector);
		String repositoryName = getRepositoryName(schedulingParams.connector);
		// The merge request is reloaded from GitLab so the badge is merged into its current
		// description.
		GitLabMergeRequest gitLabMergeRequest = client.getMergeRequest(repositoryName,
				input.mergeRequest.getId());

		String badgeAsMarkdown = input
				.buildMergeRequestFindingsBadgeAsMarkdown(schedulingParams.linkProvider);

		// Only TOP gives true; any other configured position puts the badge elsewhere than before
		// the existing text.
		boolean badgeAtTopPosition = getFindingsBadgePosition(schedulingParams.connector) == CommitVotingTriggerBase.EFindingsBadgePosition.TOP;
		// The callback receives the rewritten description and sends it to GitLab under the id read
		// back from GitLab.
		updateDescription(gitLabMergeRequest.getDescription(), badgeAsMarkdown,
				MARKER_START, MARKER_END, badgeAtTopPosition,
				(String newDescription) -> client.updateMergeRequestDescription(repositoryName,
						gitLabMergeRequest.getId(), newDescription));
	}

	@Override
	protected void addInlineComments(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input, List<IReviewComment> reviewComments)
			throws ServiceCallException {
		// A storage failure here is logged and all inline comments are skipped, whereas
		// createCommitStatus lets StorageException propagate.
		try {
			initializeClient(schedulingParams.connector);
		} catch (StorageException e) {
			getLogger().error("Could not initialize Gitlab client " + e.getMessage(), e);
			return;
		}

		// Binds the client, repository name and merge request id once, so the sync code needs only
		// the helper.
		GitLabUtils.MergeRequestSpecificGitLabClient helperClient = new GitLabUtils.MergeRequestSpecificGitLabClient(
				client, getRepositoryName(schedulingParams.connector), input.mergeRequest.getId());

		updateDiscussions(reviewComments, helperClient);
	}

	/**
	 * Synchronizes Melnevo discussions with the expected notes: a note whose normalized text
	 * already exists is kept, a missing one is posted, and every leftover Melnevo discussion is
	 * resolved as outdated.
	 */
	private void updateDiscussions(List<IReviewComment> reviewComments,
			GitLabUtils.MergeRequestSpecificGitLabClient helperClient) throws ServiceCallException {

		// Keys are normalized first-note bodies; Collectors.toMap throws IllegalStateException if
		// two Melnevo discussions normalize to the same text.
		Map<String, GitLabDiscussion> existingDiscussions =
				filterMelnevoDiscussions(helperClient.listMergeRequestDiscussions())
				.stream()
				.collect(Collectors.toMap(discussion -> normalizeNote(discussion.getFirstNoteBody()), x -> x));

		// buildNewComments loads the merge request with its changes and drops comments on files
		// outside it before building notes.
		List<GitLabNote> expectedNotes = buildNewComments(reviewComments, helperClient);

		for (GitLabNote note : expectedNotes) {
			// Removing matched entries leaves in the map only discussions with no current note.
			// Example: existing A and B, expected A and C: A is kept, C is posted and B is
			// resolved. If two expected notes normalize alike, the first consumes the match and
			// the second is posted.
			if (existingDiscussions.remove(normalizeNote(note.getBody())) != null) {
				continue;
			}
			try {
				// A note that fails to post is logged and the loop goes on with the next one.
				helperClient.createMergeRequestDiscussion(note);
			} catch (ServiceCallException | UnsupportedEncodingException e) {
				getLogger().error(
						"Posting merge request comment for note: " + note.toString()
								+ " failed: " + e.getMessage(), e);
			}
		}

		// Whatever is still in the map had no matching expected note and is resolved; failures are
		// only logged as warnings.
		for (GitLabDiscussion discussion : existingDiscussions.values()) {
			try {
				helperClient.resolveMergeRequestDiscussion(discussion);
			} catch (ServiceCallException e) {
				getLogger().warn("Resolving outdated merge request comment failed: "
						+ e.getMessage(), e);
			}
		}
	}

	/**
	 * Removes the "new" marker and all whitespace so that note texts can be
	 * compared.
	 */
	private static String normalizeNote(String noteText) {
		// Example: "**[New]** Unused  import\n" becomes "Unusedimport", so a note with the tag
		// compares equal to the same note without it.
		noteText = noteText.replace("**[New]**", "");
		return ALL_WHITESPACE.matcher(noteText).replaceAll("");
	}

	/**
	 * Builds the list of comments that are expected in the merge request
	 * discussion.
	 */
	private static List<GitLabNote> buildNewComments(List<IReviewComment> reviewComments,
			GitLabUtils.MergeRequestSpecificGitLabClient gitLabClient)
			throws ServiceCallException {
		// The change list loaded here serves both the path filter and the diff positions of the
		// notes.
		GitLabMergeRequest mergeRequest = gitLabClient.getMergeRequestWithChanges();
		List<IReviewComment> relevantComments = GitLabUtils.filterCommentsNotInMergeRequest(reviewComments,
				mergeRequest);
		return new GitLabNoteBuilder(mergeRequest).buildNotes(relevantComments);
	}

	@Override
	protected ERepositoryConnector getRepositoryConnector() {
		return ERepositoryConnector.GITLAB;
	}

	@VisibleForTesting
	public static List<GitLabDiscussion> filterMelnevoDiscussions(List<GitLabDiscussion> discussions) {
		// Only the first note of each discussion is checked with isMelnevoComment; replies are not
		// examined.
		return CollectionUtils.filter(discussions, discussion -> isMelnevoComment(discussion.getFirstNoteBody()));
	}

}
