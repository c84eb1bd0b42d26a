package com.melnevo.index.code_change.refactoring_detection;

import com.melnevo.index.code_change.MethodMatchRegion;

import java.util.List;

/**
 * Strategies operating on matched method regions rather than whole files.
 */
public interface IMethodRefactoringDetectorStrategy extends IRefactoringDetectorStrategy<MethodMatchRegion> {

	/**
	 * Checks if the one-to-one matched method region contains refactorings
	 * only.
	 */
	@Override
	boolean containsRefactoringsOnly(MethodMatchRegion anchorMatchRegion);

	/**
	 * Adds all matched methods, including one-to-many matches, to the storage used
	 * in {@link #containsRefactoringsOnly(MethodMatchRegion)}.
	 */
	void addAllMatchedMethods(List<MethodMatchRegion> anchorMatchRegion);
}
