/*
 * Turns review comments into GitLab inline notes for one merge request. Comments are grouped by
 * path, and then, for each changed file, by start line. Each line group becomes a single note. Its
 * body comes from the base trigger's Markdown helper, and its position joins the request's diff
 * refs with the file's old and new paths and line numbers.
 */
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.repository.git.gitlab.data.GitLabChange;
import com.melnevo.index.repository.git.gitlab.data.GitLabMergeRequest;
import com.melnevo.index.repository.git.gitlab.data.GitLabNote;
import com.melnevo.index.repository.git.gitlab.data.GitLabPosition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Builds list of {@link GitLabNote GitLabNotes} from the list of {@link IReviewComment ReviewComments}.
 */
public class GitLabNoteBuilder {

	private final GitLabMergeRequest mergeRequest;

	public GitLabNoteBuilder(GitLabMergeRequest mergeRequest) {
		this.mergeRequest = mergeRequest;
	}

	/**
	 * Builds one {@link GitLabNote} per commented line of each changed file of
	 * the merge request.
	 */
	public List<GitLabNote> buildNotes(List<IReviewComment> reviewComments) {
		List<GitLabNote> notesToBeAdded = new ArrayList<>();

		// key -- path to be commented on
		Map<String, List<IReviewComment>> pathToComments = reviewComments.stream()
				.collect(
						Collectors.groupingBy(comment -> comment.getLocation().getUniformPath()));

		// Only comments whose path equals a change's new path get notes, so a renamed file is
		// matched by its new name and comments on other paths are dropped.
		for (GitLabChange change : mergeRequest.getChanges()) {
			notesToBeAdded.addAll(buildNotesForChange(change, pathToComments.get(change.getNewPath())));
		}
		return notesToBeAdded;
	}

	private List<GitLabNote> buildNotesForChange(GitLabChange change, List<IReviewComment> reviewComments) {
		// A file whose diff is empty, or which has no comments (get returned null), yields no
		// notes.
		if (change.isDiffEmpty() || reviewComments == null) {
			return Collections.emptyList();
		}

		Map<Integer, List<IReviewComment>> lineToCommentsMap = reviewComments.stream()
				.collect(Collectors.groupingBy(IReviewComment::getStartLine));
		List<GitLabNote> notes = new ArrayList<>();
		lineToCommentsMap.forEach((line, commentsByLine) -> notes.add(new GitLabNote(MergeRequestAnnotationTriggerBase.createInlineCommentMarkdownContent(commentsByLine), buildPosition(change, line))));
		return notes;
	}

	private GitLabPosition buildPosition(GitLabChange change, int newLine) {
		// change.getOldLine maps the new-file line back to the old file, so the position names the
		// same line on both sides of the diff.
		return new GitLabPosition(mergeRequest.getDiffRefs(), change.getOldLine(newLine), newLine,
				change.getOldPath(), change.getNewPath());
	}
}
