package com.melnevo.index.repository.git.github.data;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.index.comments.IReviewComment;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.string.StringUtils;

public class CheckRunUtils {

	/** Name of the annotation failure level  */
	public static final String ANNOTATION_LEVEL_FAILURE = "failure";

	/** Name of the annotation warning level  */
	public static final String ANNOTATION_LEVEL_WARNING = "warning";

	/** Name of the success conclusion */
	public static final String SUCCESS_CONCLUSION = "success";

	/** Name of the neutral conclusion */
	public static final String NEUTRAL_CONCLUSION = "neutral";

	/** Name of the action required conclusion */
	public static final String ACTION_REQUIRED_CONCLUSION = "action_required";

	/** Format that represents precise dates in GitHub */
	public static final DateTimeFormatter ISO_8601_FORMAT =
			DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");

	/** Name of the completed status */
	public static final String COMPLETED_STATUS = "completed";

	/** Creates the output for a check run */
	public static CheckRun.Output createCheckRunOutputWithoutAnnotations(boolean isVotingEnabled,
																List<TrackedFinding> addedFindingsForVoting,
																MelnevoCommitLinkProvider linkProvider,
																String badgeAsMarkdown) {
		CheckRun.Output checkRunOutput = new CheckRun.Output("Added Findings");
		checkRunOutput.setText(
				createCheckRunOutputDetails(isVotingEnabled, addedFindingsForVoting, linkProvider, badgeAsMarkdown));
		// The output gets an empty array here, so within this class annotations come only from
		// createAnnotations.
		checkRunOutput.setAnnotations(new CheckRun.CheckRunAnnotation[0]);

		// With voting disabled, the summary says so whatever the list holds, and the text has
		// already been set to the no-details sentence.
		if (!isVotingEnabled) {
			checkRunOutput.setSummary("Voting is disabled for this pull request.");
			return checkRunOutput;
		}

		int addedFindingsCountForVoting = addedFindingsForVoting.size();
		if (addedFindingsCountForVoting == 0) {
			checkRunOutput.setSummary("No new findings introduced by this pull request");
			return checkRunOutput;
		}

		// For example, three findings give "This pull request would introduce 3 new finding",
		// which StringUtils.pluralize then adjusts for the count.
		String description = "This pull request would introduce " + addedFindingsCountForVoting + " new finding";
		checkRunOutput.setSummary(StringUtils.pluralize(description, addedFindingsCountForVoting));
		return checkRunOutput;
	}

	private static String createCheckRunOutputDetails(boolean isVotingEnabled, List<TrackedFinding> addedFindings,
													  MelnevoCommitLinkProvider linkProvider,
													  String badgeAsMarkdown) {
		// An empty list and disabled voting give the same fixed sentence, so the badge appears
		// only when at least one finding is listed.
		if (addedFindings.isEmpty() || !isVotingEnabled) {
			return "There are no finding details to show.";
		}

		StringBuilder builder = new StringBuilder();
		// The badge Markdown comes first and is followed by a blank line, so the bullet list
		// starts a separate block.
		builder.append(badgeAsMarkdown).append('\n').append('\n');

		for (TrackedFinding finding : addedFindings) {
			// every added finding is listed in a bullet point inside the check run output
			ElementLocation location = finding.getLocation();
			int line = 1;
			if (location instanceof TextRegionLocation) {
				line = ((TextRegionLocation) location).getRawStartLine();
			}
			String uniformPath = finding.getLocation().getUniformPath();
			builder
					.append("* ").append(uniformPath).append("#").append(line).append(": ")
					.append(finding.getMessage())
					.append(" [(view in Melnevo)](").append(linkProvider.createFindingsDetailLink(finding.getId()))
					.append(")")
					.append('\n');
		}
		return builder.toString();
	}

	/** Creates annotations that match the given review comments */
	public static List<CheckRun.CheckRunAnnotation> createAnnotations(List<IReviewComment> reviewComments) {
		List<CheckRun.CheckRunAnnotation> annotations = new ArrayList<>();

		for (IReviewComment reviewComment : reviewComments) {
			ElementLocation location = reviewComment.getLocation();
			// Each annotation carries the comment's path and text. The order of the result follows
			// the order of the input list, and an empty input gives an empty list.
			CheckRun.CheckRunAnnotation annotation = new CheckRun.CheckRunAnnotation(location.getUniformPath(),
					reviewComment.getText());

			if (location instanceof TextRegionLocation) {
				// The raw start and end lines are copied unchanged, so a multi-line region is
				// annotated across its whole range.
				annotation.setStartLine(((TextRegionLocation) location).getRawStartLine());
				annotation.setEndLine(((TextRegionLocation) location).getRawEndLine());
			} else {
				// Locations without a text region are anchored to the first line
				annotation.setStartLine(1);
				annotation.setEndLine(1);
			}

			// Only YELLOW becomes a warning; every other assessment value is reported as a
			// failure.
			if (reviewComment.getAssessment() == ETrafficLightColor.YELLOW) {
				annotation.setAnnotationLevel(ANNOTATION_LEVEL_WARNING);
			} else {
				annotation.setAnnotationLevel(ANNOTATION_LEVEL_FAILURE);
			}
			annotations.add(annotation);
		}
		return annotations;
	}

}
