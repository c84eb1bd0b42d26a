package com.melnevo.index.code_change.refactoring_detection.java;

import com.melnevo.index.code_change.refactoring_detection.ELocalRefactoringDetectionResult;
import com.melnevo.index.code_change.refactoring_detection.ILocalRefactoringDetector;
import com.melnevo.index.code_change.refactoring_detection.ParallelTokenListIterator;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.typetracker.TypedVariable;

/**
 * {@link ILocalRefactoringDetector} implementation which searches differences in usage of the
 * this keyword and its delimiter ('.')
 */
public class ThisKeywordInsertionDetector implements ILocalRefactoringDetector {

    /**
     * This refactoring detects the difference between usage of "this." in method
     * bodies. Example: x/y → this.x/this.y is considered a refactoring
     */
    @Override
    public ELocalRefactoringDetectionResult process(ParallelTokenListIterator parallelTokenListIterator) {
        // One side must have "this" followed by the appendix token where the other has neither;
        // otherwise another detector decides.
        if (!parallelTokenListIterator.skipIfMatchesInAnyDirection(ETokenType.THIS, getThisAppendix())) {
            return ELocalRefactoringDetectionResult.NO_DECISION;
        }
        // After the skip both iterators are expected to sit on the token after "this.", so these
        // texts are the accessed names.
        String oldVariableName = parallelTokenListIterator.getOldTokenText();
        String newVariableName = parallelTokenListIterator.getNewTokenText();
        // only identical names without local type information count as a refactoring
        TypedVariable oldVariable = parallelTokenListIterator.getOldTypeInfo(oldVariableName);
        TypedVariable newVariable = parallelTokenListIterator.getNewTypeInfo(newVariableName);
        // A name with local type information on either side is a local variable or parameter, so
        // adding "this." there would refer to something else and counts as a real change.
        if (oldVariable == null && newVariable == null && oldVariableName.equals(newVariableName)) {
            return ELocalRefactoringDetectionResult.REFACTORING;
        }
        return ELocalRefactoringDetectionResult.REAL_CHANGE;
    }

    /**
     * Returns the token expected after the this keyword (dot).
     */
    protected ETokenType getThisAppendix() {
        // Subclasses can override this to match a different delimiter after "this".
        return ETokenType.DOT;
    }

}
