package com.melnevo.index.code_change.refactoring_detection.abap;

import com.melnevo.index.code_change.refactoring_detection.MethodRefactoringDetectionUtils;
import com.melnevo.index.code_change.refactoring_detection.MethodRefactoringDetectorStrategyBase;
import com.melnevo.index.code_change.refactoring_detection.ParallelTokenListIterator;
import com.melnevo.index.code_change.refactoring_detection.RenameDetector;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.lib.commons.algo.Diff;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Method refactoring detection strategy for ABAP code. ABAP has no detection of extracted variables: a change of
 * the children is a refactoring only where no statement was added or removed and each modified statement is equal
 * up to refactorings.
 */
public class AbapMethodRefactoringDetectorStrategy extends MethodRefactoringDetectorStrategyBase {

	/** Constructor */
	public AbapMethodRefactoringDetectorStrategy(RenameDetector renameDetector) {
		super(ELanguage.ABAP, renameDetector);
	}

	@Override
	protected boolean childrenDeltaContainsRefactoringsOnly(Diff.Delta<ShallowEntity> delta) {
		PairList<ShallowEntity, ShallowEntity> modifiedStatements = new PairList<>();
		PairList<ShallowEntity, Boolean> addedStatements = new PairList<>();
		MethodRefactoringDetectionUtils.filterAddedAndModifiedLinesFromDelta(delta, addedStatements,
				modifiedStatements);
		// Any entry in the added list rejects the whole delta, whatever its flag, because here
		// added or removed statements never count as a refactoring.
		if (!addedStatements.isEmpty()) {
			return false;
		}
		for (Pair<ShallowEntity, ShallowEntity> pair : modifiedStatements) {
			// A single modified statement that differs from its counterpart under entitiesEqual
			// rejects the delta.
			if (!entitiesEqual(pair.getFirst(), pair.getSecond())) {
				return false;
			}
		}
		// This is also reached when the delta has neither added nor modified statements, which
		// counts as refactorings only.
		return true;
	}

	@Override
	protected boolean isMethodInvocation(ParallelTokenListIterator parallelTokenListIterator) {
		// Functional method calls in ABAP are written as "method( ... )".
		return parallelTokenListIterator.bothMatchTypeSequence(0, ETokenType.IDENTIFIER, ETokenType.LPAREN);
	}
}
