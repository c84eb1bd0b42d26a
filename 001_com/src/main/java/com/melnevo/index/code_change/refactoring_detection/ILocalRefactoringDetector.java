package com.melnevo.index.code_change.refactoring_detection;

/**
 * A detector that works on a pair of matched tokens. It decides whether they
 * constitute a change.
 */
public interface ILocalRefactoringDetector {
	/**
	 * May advance the iterator when it returns REFACTORING.
	 */
	ELocalRefactoringDetectionResult process(ParallelTokenListIterator parallelTokenListIterator);
}
