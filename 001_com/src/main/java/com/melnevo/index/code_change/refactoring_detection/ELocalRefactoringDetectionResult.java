package com.melnevo.index.code_change.refactoring_detection;

/** Result of a local refactoring detection check */
public enum ELocalRefactoringDetectionResult {
	/**
	 * NO_DECISION lets the next detector look at the tokens, while the other two values settle the
	 * current position.
	 */
	NO_DECISION, REAL_CHANGE, REFACTORING
}
