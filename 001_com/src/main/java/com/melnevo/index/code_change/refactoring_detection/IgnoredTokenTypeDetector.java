/*
 * Advances the old and new sides of a parallel token iterator past tokens of a configured set of
 * types, reporting a refactoring when either side skipped something and leaving the decision open
 * otherwise.
 */
package com.melnevo.index.code_change.refactoring_detection;

import eu.cqse.check.framework.scanner.ETokenType;

import java.util.EnumSet;

/**
 * Detector that skips tokens of the ignored types, since they are not relevant
 * to refactoring detection.
 */
public class IgnoredTokenTypeDetector implements ILocalRefactoringDetector {

	private final EnumSet<ETokenType> ignoredTokenTypes;

	public IgnoredTokenTypeDetector(EnumSet<ETokenType> ignoredTokenTypes) {
		this.ignoredTokenTypes = ignoredTokenTypes;
	}

	@Override
	public ELocalRefactoringDetectionResult process(ParallelTokenListIterator parallelTokenListIterator) {

		boolean hasSkippedOldTokens = parallelTokenListIterator.getOldTokenListIterator().skipTokens(ignoredTokenTypes);
		boolean hasSkippedNewTokens = parallelTokenListIterator.getNewTokenListIterator().skipTokens(ignoredTokenTypes);

		// Both skips run before this check, so each side is advanced even when the other side
		// skipped nothing.
		if (!hasSkippedOldTokens && !hasSkippedNewTokens) {
			return ELocalRefactoringDetectionResult.NO_DECISION;
		}
		return ELocalRefactoringDetectionResult.REFACTORING;
	}
}
