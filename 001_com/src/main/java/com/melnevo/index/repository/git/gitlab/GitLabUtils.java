package com.melnevo.index.repository.git.gitlab;

import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.repository.git.gitlab.data.GitLabDiscussion;
import com.melnevo.index.repository.git.gitlab.data.GitLabMergeRequest;
import com.melnevo.index.repository.git.gitlab.data.GitLabNote;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utilities for working with GitLab merge requests.
 */
public class GitLabUtils {

	/**
	 * Regex pattern to match the header of a changed section of a commit
	 */
	private static final Pattern CHANGE_HUNK_HEADER_PATTERN = Pattern
			.compile("@@ -(\\d*)(?:,\\d*)? \\+(\\d*)(?:,\\d*)? @@.*");

	/**
	 * Returns only the comments whose path is part of the given merge request.
	 */
	static List<IReviewComment> filterCommentsNotInMergeRequest(List<IReviewComment> comments, GitLabMergeRequest mergeRequest) {
		// A comment is kept only if its uniform path is contained in the merge request's paths.
		Set<String> pathsInMergeRequest = mergeRequest.getPaths();
		return CollectionUtils.filter(comments, comment -> pathsInMergeRequest.contains(comment.getLocation().getUniformPath()));
	}

	/**
	 * Parses the given git-diff and builds a mapping from new-file line numbers
	 * (these start with 1) to old-file line numbers (these start with 1). Lines
	 * that are new have the value {@code null}, which implies that they do
	 * not correspond to any old-file line number. Because it is a {@link TreeMap}, normal
	 * iteration over entries (from {@link java.util.Map#entrySet()}) will also be in
	 * order of the new-file line numbers, i.e. low to high.
	 */
	public static TreeMap<Integer, Integer> buildParallelLineMap(String diff) {
		// for every block in the diff:
		//  for every line in the block, depending on the line prefix '+': added; '-': deleted; ' ': unchanged
		//   increment old file and/or new file line num (+ increment corresponding map key)

		TreeMap<Integer, Integer> newToOldLineMap = new TreeMap<>();
		int newLine = 0;
		int oldLine = 0;
		// Normalizing separators first lets CRLF diffs split the same way as LF diffs.
		String[] lines = StringUtils.normalizeLineSeparatorsPlatformIndependent(diff).split("\n");
		for (String line : lines) {
			Matcher matcher;
			// Example: "@@ -10,3 +12,4 @@" gives oldBlockStart 9 and newBlockStart 11.
			if (line.startsWith("@@") && (matcher = CHANGE_HUNK_HEADER_PATTERN.matcher(line)).matches()) {
				// the last line that was unchanged relative to old shall be the one just before 'oldBlockBeginLine'
				// and analogous 1-based --> 0-based
				int oldBlockStart = Integer.parseInt(matcher.group(1)) - 1;
				int newBlockStart = Integer.parseInt(matcher.group(2)) - 1;

				// advance both line numbers in parallel up to the block start, then fill up the remaining new lines
				while (oldLine < oldBlockStart && newLine < newBlockStart) {
					newLine++;
					oldLine++;
					newToOldLineMap.put(newLine, oldLine);
				}
				// If the new file's block starts later than the old one, the remaining lines map
				// to the last old line seen; in the example, new lines 10 and 11 map to old line
				// 9.
				while (newLine < newBlockStart) {
					newLine++;
					newToOldLineMap.put(newLine, oldLine);
				}
				assert newLine == newBlockStart;
			} else if (line.startsWith("+")) {
				newLine++;
				newToOldLineMap.put(newLine, null);
			} else if (line.startsWith("-")) {
				// Deleted lines exist only in the old file and create no map entry.
				oldLine++;
			} else if (line.startsWith("\\")) {
				// marker lines such as "\ No newline at end of file" belong to neither file
			} else {
				// this is for the lines that are unchanged relative to old
				newLine++;
				oldLine++;
				newToOldLineMap.put(newLine, oldLine);
			}
		}
		return newToOldLineMap;
	}

	/**
	 * A specific client for handling information for a specific merge request
	 */
	static class MergeRequestSpecificGitLabClient {
		private final GitLabClient client;
		private final String repository;
		private final long mergeRequestId;

		MergeRequestSpecificGitLabClient(GitLabClient client, String repository, long mergeRequestId) {
			this.client = client;
			this.repository = repository;
			this.mergeRequestId = mergeRequestId;
		}

		GitLabMergeRequest getMergeRequestWithChanges() throws ServiceCallException {
			return client.getMergeRequestWithChanges(repository, mergeRequestId);
		}

		List<GitLabDiscussion> listMergeRequestDiscussions() throws ServiceCallException {
			return client.listMergeRequestDiscussions(repository, mergeRequestId);
		}

		void createMergeRequestDiscussion(GitLabNote note) throws ServiceCallException, UnsupportedEncodingException {
			client.createMergeRequestDiscussion(repository, mergeRequestId, note);
		}

		void resolveMergeRequestDiscussion(GitLabDiscussion discussion) throws ServiceCallException {
			client.resolveMergeRequestDiscussion(repository, mergeRequestId, discussion.getId());
		}
	}
}
