package com.melnevo.index.repository.git.labeling;

import com.melnevo.index.repository.git.CommitGraphNode;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.Pair;

/**
 * Branch labelers can use a number of different branches to label commits. This implements a number of patterns
 * to detect branches from merge messages.
 * <p>
 * Note that all *_BRANCH_PATTERN* RegEx expressions contain a group numbered 1 that represents the branch name. They
 * are used in this way to avoid further trimming and cleaning of the branch name.
 */
public class MergeMessageParser {

	/**
	 * Any non-whitespace character except trailing dots. Patterns like "..." won't be captured, though 'foo...' will be
	 * truncated to 'foo'
	 */
	private static final String BRANCH_NAME_PATTERN = "'?([^'\\s]*[^'\\s.])'?";

	/**
	 * Regular git merges might also be performed with an issue number in the name. The actual branch
	 * then comes after the issue number. So instead of just matching an expected string, skip that part:
	 * [\w-]*\s*(?branch name without quotes)'?.*into.*
	 */
	private static final Pattern MERGE_BRANCH_INTO_BRANCH_PATTERN =
			Pattern.compile("^Merge\\s+[\\w-]*\\s*branch\\s+'?([^'\\s]*[^'\\s.])'?.*into\\s+'?([^'\\s]*[^'\\s.])'?\\.?$",
					Pattern.MULTILINE);

	/**
	 * Merge messages with a quoted source part, like: Merge "source" into target.
	 */
	private static final Pattern AUTO_MERGE_BRANCH_INTO_BRANCH_PATTERN =
			Pattern.compile("^Merge\\s+\"[^\"]*\".*into\\s+'?([^'\\s]*[^'\\s.])'?\\.?$",
					Pattern.MULTILINE);

	/**
	 * Matches "Merge branch X" with any trailing text; group 1 is the merged branch.
	 */
	private static final Pattern MERGE_BRANCH_PATTERN = Pattern.compile(
			"^Merge branch\\s+" + BRANCH_NAME_PATTERN + ".*$", Pattern.MULTILINE);

	/**
	 * Matches only when the source is the last token on the line; group 1 is the source branch.
	 */
	private static final Pattern MERGE_REQUEST_PATTERN = Pattern.compile(
			"^Merge pull request [#0-9]+ from " + BRANCH_NAME_PATTERN + "$", Pattern.MULTILINE);

	/**
	 * Group 1 is the source branch and group 2 is the target branch.
	 */
	private static final Pattern MERGE_REQUEST_IN_PATTERN =
			Pattern.compile("^Merge pull request [#0-9]+ in [^\\s]* from " + BRANCH_NAME_PATTERN + " to " + BRANCH_NAME_PATTERN + "$",
					Pattern.MULTILINE);
	
	/**
	 * The source name must be followed by "+", lowercase alphanumerics and "-" before " into ";
	 * group 2 is the target.
	 */
	private static final Pattern INTEGRATE_REQUEST_PATTERN =
			Pattern.compile("^Integrate pull request [#0-9]+ \\(.*\\) from " + BRANCH_NAME_PATTERN + "\\+[a-z0-9]*-" + " into " + BRANCH_NAME_PATTERN + "$",
					Pattern.MULTILINE);

	/**
	 * Group 1 is the branch being updated and group 2 is the branch it is updated from.
	 */
	private static final Pattern UPDATE_REQUEST_PATTERN =
			Pattern.compile("^Update " + BRANCH_NAME_PATTERN + " from " + BRANCH_NAME_PATTERN + "$",
					Pattern.MULTILINE);

	/**
	 * Tries to parse the branch names from the commit message of the {@param node}. This will return an
	 * {@link Optional} branch name which can be empty if no branch name is found in the commit message.
	 *
	 * @param node the commit node to analyze
	 * @return an empty optional or the branch name to label the commit with
	 */
	public static Optional<String> tryToGetBranchNameFromMergeMessage(CommitGraphNode node, IBranchLabeler branchLabeler) {
		// The patterns are MULTILINE, so a match on any line of the message counts, not just the
		// first.
		String mergeMessage = node.getCommitMessage();
		
		// Match on merge of branch A into B
		Matcher matcher = MERGE_BRANCH_INTO_BRANCH_PATTERN.matcher(mergeMessage);
		// The order of checks matters: the first pattern that matches wins. The group count is
		// fixed by each pattern, so this check always holds once find succeeds.
		if (matcher.find() && matcher.groupCount() == 2) {
			return Optional.of(branchLabeler.lookupBranchName(matcher.group(2).trim()));
		}
		
		// Match on merge of quoted source into B
		matcher = AUTO_MERGE_BRANCH_INTO_BRANCH_PATTERN.matcher(mergeMessage);
		if (matcher.find() && matcher.groupCount() > 0) {
			// Unlike the other cases, the name bypasses lookupBranchName and is not trimmed.
			return Optional.of(matcher.group(matcher.groupCount()));
		}
		
		// Match on merge request of branch A in Repo into B
		matcher = MERGE_REQUEST_IN_PATTERN.matcher(mergeMessage);
		if (matcher.find() && matcher.groupCount() == 2) {
			return Optional.of(branchLabeler.lookupBranchName(matcher.group(2).trim()));
		}

		// Match on integrate of branch A into B
		matcher = INTEGRATE_REQUEST_PATTERN.matcher(mergeMessage);
		if (matcher.find() && matcher.groupCount() == 2) {
			return Optional.of(branchLabeler.lookupBranchName(matcher.group(2).trim()));
		}

		// Match on update of branch A from B
		matcher = UPDATE_REQUEST_PATTERN.matcher(mergeMessage);
		if (matcher.find() && matcher.groupCount() == 2) {
			// For "Update A from B" the commit belongs to A, which is group 1.
			return Optional.of(branchLabeler.lookupBranchName(matcher.group(1).trim()));
		}
		
		return Optional.empty();
	}
	
	/**
	 * Tries to parse the branch names from the commit message of the {@param node} to extract the target 
	 * and source branches.
	 *
	 * @param node the commit node to analyze
	 * @return Pair<Optional, Optional> with the first element being the first parent's branch and the second element
	 * 		   being the merged branch
	 */
	public static Pair<Optional<String>, Optional<String>> tryToExtractParentsFromMergeMessage(CommitGraphNode node, IBranchLabeler branchLabeler) {
		// Returns (first parent branch, merged branch). Either side is empty when the message does
		// not name it.
		String mergeMessage = node.getCommitMessage();
		
		// Match on merge of branch A into B
		Matcher matcher = MERGE_BRANCH_INTO_BRANCH_PATTERN.matcher(mergeMessage);
		if (matcher.find() && matcher.groupCount() == 2) {
			// Group 2 (the target) is the first parent and group 1 (the source) is the merged
			// branch.
			return extractBothParents(branchLabeler, matcher, 2, 1);
		}
		
		// Match on merge of quoted source into B
		matcher = AUTO_MERGE_BRANCH_INTO_BRANCH_PATTERN.matcher(mergeMessage);
		if (matcher.find() && matcher.groupCount() > 0) {
			// Only the target is known; the quoted source is not a branch name and is left empty.
			return new Pair<>(Optional.of(matcher.group(matcher.groupCount())), Optional.empty());
		}
		
		// Match on merge of branch A from/into origin
		matcher = MERGE_BRANCH_PATTERN.matcher(mergeMessage);
		// Checked after the "into" pattern, since this looser pattern also matches "Merge branch A
		// into B".
		if (matcher.find()) {
			return extractSecondParent(branchLabeler, matcher);
		}
		
		// Match on merge request from branch A
		matcher = MERGE_REQUEST_PATTERN.matcher(mergeMessage);
		if (matcher.find()) {
			return extractSecondParent(branchLabeler, matcher);
		}
		
		// Match on merge request of branch A in Repo into B
		// The group with target branch name is explicitly extracted.
		matcher = MERGE_REQUEST_IN_PATTERN.matcher(mergeMessage);
		if (matcher.find() && matcher.groupCount() == 2) {
			return extractBothParents(branchLabeler, matcher, 2, 1);
		}

		// Match on integrate of branch A into B
		matcher = INTEGRATE_REQUEST_PATTERN.matcher(mergeMessage);
		if (matcher.find() && matcher.groupCount() == 2) {
			return extractBothParents(branchLabeler, matcher, 2, 1);
		}

		// Match on update of branch A from B
		matcher = UPDATE_REQUEST_PATTERN.matcher(mergeMessage);
		if (matcher.find() && matcher.groupCount() == 2) {
			// For "Update A from B", A is the first parent and B is merged in, so the group order
			// is reversed.
			return extractBothParents(branchLabeler, matcher, 1, 2);
		}
		
		return new Pair<>(Optional.empty(), Optional.empty());
	}
	
	/**
	 * Both names are trimmed and mapped through the labeler; the group indexes choose which side
	 * is which.
	 */
	private static Pair<Optional<String>, Optional<String>> extractBothParents(IBranchLabeler branchLabeler,
			Matcher matcher, int firstParentGroupIdx, int secondParentGroupIdx) {
		String firstParentBranch = branchLabeler.lookupBranchName(matcher.group(firstParentGroupIdx).trim());
		String secondParentBranch = branchLabeler.lookupBranchName(matcher.group(secondParentGroupIdx).trim());
		
		return new Pair<>(Optional.of(firstParentBranch), Optional.of(secondParentBranch));
	}
	
	/**
	 * Only group 1 is used, as the merged branch; the first parent stays empty.
	 */
	private static Pair<Optional<String>, Optional<String>> extractSecondParent(IBranchLabeler branchLabeler, Matcher matcher) {
		String mergedBranchName = branchLabeler.lookupBranchName(matcher.group(1).trim());
		
		return new Pair<>(Optional.empty(), Optional.of(mergedBranchName));
	}
	
}
