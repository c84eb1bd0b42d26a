package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.core.authenticate.bitbucket.util.BitbucketPullRequestChanges;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketPullRequestDiffs;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketServerPullRequestComment;
import com.melnevo.index.comments.IReviewComment;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.collections.PairList;

public class BitbucketServerUtils {

	/** Create a list of inline comments to be added to the merge request. */
	protected static List<BitbucketServerPullRequestComment.PullRequestInlineComment> createInlineCommentsFromFindings(
			BitbucketPullRequestChanges.PullRequestChanges changes, List<IReviewComment> reviewComments,
			BitbucketPullRequestDiffs.PullRequestDiffs diffs) {

		List<BitbucketServerPullRequestComment.PullRequestInlineComment> commentsToBeAdded = new ArrayList<>();

		// Collectors.toMap throws IllegalStateException if two changes share the same path, so
		// each changed path must appear once in the change list.
		Map<String, String> pathToSrcPath = changes.getValues().stream().collect(
				Collectors.toMap(BitbucketPullRequestChanges.DiffPath::getPath, BitbucketPullRequestChanges.DiffPath::getSrcPath));
		// Findings are grouped by uniform path so each file's diff ranges and context-line mapping
		// are looked up only once.
		Map<String, List<IReviewComment>> pathToFindings = reviewComments.stream()
				.collect(Collectors.groupingBy(reviewComment -> reviewComment.getLocation().getUniformPath()));
		Map<String, PairList<Integer, Integer>> pathToDiffRangesMap = diffs.getPathToDiffRightSideRangesMap();
		Map<String, Map<Integer, Integer>> pathToDiffContextLinesMap = diffs.getPathToDiffContextLinesMap();
		// A path with findings but no diff entry yields null ranges, which
		// getInlineCommentsForPath treats as "skip this file".
		pathToFindings
				.forEach((path, findingsList) -> commentsToBeAdded.addAll(getInlineCommentsForPath(path, pathToSrcPath.get(path),
						findingsList, changes.getToHash(), changes.getFromHash(), pathToDiffRangesMap.get(path),
						pathToDiffContextLinesMap.get(path))));

		return commentsToBeAdded;
	}

	/** Get a list of inline comments for a given file path. Comments on context lines are mapped to their line in the source file. */
	private static List<BitbucketServerPullRequestComment.PullRequestInlineComment> getInlineCommentsForPath(String path, String srcPath,
			List<IReviewComment> reviewComments, String toHash, String fromHash, PairList<Integer, Integer> diffRanges,
			Map<Integer, Integer> contextLinesMap) {
		List<BitbucketServerPullRequestComment.PullRequestInlineComment> fileComments = new ArrayList<>();
		// Files without diff ranges get no comments because the platform rejects comments outside
		// the diff.
		if (diffRanges == null) { // Skip file if there is no diff information
			return fileComments;
		}

		// Several findings that land on the same diff line are merged into one comment, so the
		// platform gets at most one inline comment per line.
		Map<Integer, List<IReviewComment>> reviewCommentsByLine = reviewComments.stream()
				.collect(Collectors.groupingBy(finding -> getCorrespondingDiffLine(finding, diffRanges)));

		reviewCommentsByLine.forEach((line, reviewCommentsForLine) -> {
			String text = MergeRequestAnnotationTriggerBase.createInlineCommentMarkdownContent(reviewCommentsForLine);
			// Any line not in the context map is posted as an added line.
			String lineType = "ADDED";
			// Context lines are keyed by their diff-side line number; the mapped value replaces
			// it, so a context comment is posted at the source-side line.
			if (contextLinesMap.containsKey(line)) {
				lineType = "CONTEXT";
				line = contextLinesMap.get(line);
			}
			fileComments.add(
					new BitbucketServerPullRequestComment.PullRequestInlineComment(text, fromHash, toHash, path, srcPath, line, lineType));
		});

		return fileComments;
	}

	/** Gets the corresponding line in the diff the finding will be annotated to (or most likely closest line). Bitbucket only accepts comments on lines that are actually in the diff, or lines that were in the context prior to commit or removed by the commit. */
	private static int getCorrespondingDiffLine(IReviewComment reviewComment, PairList<Integer, Integer> diffRanges) {
		ElementLocation findingLocation = reviewComment.getLocation();
		// Locations without a text region have no line, so they are placed at the first diff line
		// after line 1, or the last diff line if none follows.
		if (!(findingLocation instanceof TextRegionLocation)) { // findings without line numbers are annotated to a line in the diff close to the start of the file
			return getClosestLineInDiff(1, diffRanges);
		}
		TextRegionLocation regionLocation = (TextRegionLocation) findingLocation;
		int startLine = regionLocation.getRawStartLine();
		// The start line is preferred; the end line is only tried when the start lies outside
		// every range.
		if (lineIsInDiff(startLine, diffRanges)) {
			return startLine;
		}
		int endLine = regionLocation.getRawEndLine();
		if (lineIsInDiff(endLine, diffRanges)) {
			return endLine;
		}
		// --- no line of the region is part of the diff, so we try to find a close line that is part of the diff
		return getClosestLineInDiff(startLine, diffRanges);
	}

	/**
	 * Returns the smallest range start after the line; with ranges (5,8) and (20,25) and line 10
	 * this gives 20. With no range after the line it gives the highest range end, 25 for line 30.
	 * Empty ranges make Collections.max throw NoSuchElementException.
	 */
	private static int getClosestLineInDiff(int line, PairList<Integer, Integer> diffRanges) {
		PairList<Integer, Integer> filteredRanges = diffRanges.filter((start, end) -> line < start && line < end);
		if (filteredRanges.isEmpty()) {
			// no diff range lies after the line, so take the highest line of the diff
			return Collections.max(diffRanges.extractSecondList());
		}
		// take the lowest line (larger than the one the finding is on) of the diff
		return Collections.min(filteredRanges.extractFirstList());
	}

	private static boolean lineIsInDiff(int line, PairList<Integer, Integer> diffRanges) {
		// Both range bounds are inclusive, so with range (5,8) lines 5 and 8 both count as in the
		// diff.
		return diffRanges.anyMatch((start, end) -> line >= start && line <= end);
	}
}
