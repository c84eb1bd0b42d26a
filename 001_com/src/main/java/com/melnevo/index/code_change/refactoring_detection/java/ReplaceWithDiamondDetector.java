/*
 * Recognises, at a position where both token streams have just passed a `<`, that one side lists a
 * single (possibly dotted) type argument where the other has only `>`.
 */
package com.melnevo.index.code_change.refactoring_detection.java;

import com.melnevo.index.code_change.refactoring_detection.ELocalRefactoringDetectionResult;
import com.melnevo.index.code_change.refactoring_detection.ILocalRefactoringDetector;
import com.melnevo.index.code_change.refactoring_detection.ParallelTokenListIterator;

import eu.cqse.check.framework.scanner.ETokenType;

import org.solmerio.engine.sourcecode.pattern.TokenTypePattern;

/**
 * Refactoring detection strategy for java to detect replace of type parameter
 * with diamond operator, e.g. "new A<Integer>() -> new A<>()"
 */
public class ReplaceWithDiamondDetector implements ILocalRefactoringDetector {

	@Override
	public ELocalRefactoringDetectionResult process(ParallelTokenListIterator parallelTokenListIterator) {
		// For example, old `new A<Integer>()` and new `new A<>()`: both previous tokens are LT,
		// one side continues `Integer >`, the other `>`. `java.lang.Integer>` also fits the
		// pattern, but `String, Integer>` or a nested `List<X>>` does not.
		if (parallelTokenListIterator.bothMatchTypeSequence(-1, ETokenType.LT) && parallelTokenListIterator
				.skipIfMatchesInAnyDirection(new TokenTypePattern("<IDENTIFIER>(<DOT><IDENTIFIER>)*<GT>"),
						new TokenTypePattern("<GT>"))) {
			return ELocalRefactoringDetectionResult.REFACTORING;
		}
		// Any mismatch in the guard above, including the base-type check failing, ends up here.
		return ELocalRefactoringDetectionResult.NO_DECISION;
	}

}
