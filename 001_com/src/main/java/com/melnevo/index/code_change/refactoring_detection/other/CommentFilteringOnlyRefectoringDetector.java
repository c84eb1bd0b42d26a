/*
 * Decides whether a matched region differs from its counterpart only by refactorings, comparing
 * the filtered token texts of both sides.
 */
package com.melnevo.index.code_change.refactoring_detection.other;

import com.melnevo.index.code_change.MatchRegion;
import com.melnevo.index.code_change.MatchRegionContent;
import com.melnevo.index.code_change.refactoring_detection.IRegionRefactoringDetectorStrategy;

/**
 * {@link IRegionRefactoringDetectorStrategy} which tries to detect refactorings by comparing tokens ignoring
 * comments
 */
public class CommentFilteringOnlyRefectoringDetector implements IRegionRefactoringDetectorStrategy {
	@Override
	public boolean containsRefactoringsOnly(MatchRegion matchRegion) {
		// The region's own content and that of the region it was matched to form the two sides of
		// the comparison.
		MatchRegionContent thisContent = matchRegion.getContent();
		MatchRegionContent otherContent = matchRegion.getMatch().getContent();

		// List equality needs the same texts in the same order and count, so one extra, missing or
		// reordered filtered token gives false.
		return thisContent.getFilteredTokenTexts().equals(otherContent.getFilteredTokenTexts());
	}
}
