package com.melnevo.index.code_change.refactoring_detection;

import eu.cqse.check.framework.scanner.ETokenType;

/**
 * Does not require any type information. Does not consume anything if there is no change or a real change
 */
public class NumberLiteralCasingChangeDetector implements ILocalRefactoringDetector {

	@Override
	public ELocalRefactoringDetectionResult process(ParallelTokenListIterator parallelTokenListIterator) {
		// Only the current token of each list is checked, because the offset is 0.
		if (parallelTokenListIterator.bothMatchTypeSequence(0, ETokenType.INTEGER_LITERAL)
				|| parallelTokenListIterator.bothMatchTypeSequence(0, ETokenType.FLOATING_POINT_LITERAL)) {
			// Only case may differ, for example 0xFF versus 0xff. Any other textual difference is
			// a real change.
			if (parallelTokenListIterator.getOldTokenText()
					.equalsIgnoreCase(parallelTokenListIterator.getNewTokenText())) {
				// Consume refactoring
				parallelTokenListIterator.next();
				return ELocalRefactoringDetectionResult.REFACTORING;
			} else {
				// "Number" even written differently changes the program
				return ELocalRefactoringDetectionResult.REAL_CHANGE;
			}
		}
		// Not interested in other tokens
		return ELocalRefactoringDetectionResult.NO_DECISION;
	}

}
