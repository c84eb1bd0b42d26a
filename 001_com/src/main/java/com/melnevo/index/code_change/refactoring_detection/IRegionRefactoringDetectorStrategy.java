package com.melnevo.index.code_change.refactoring_detection;

import com.melnevo.index.code_change.MatchRegion;

/**
 * Interface for strategies that analyze matched file pairs for a refactoring
 * only change.
 */
public interface IRegionRefactoringDetectorStrategy extends IRefactoringDetectorStrategy<MatchRegion> {

    /**
     * Checks if the file pair of the given {@link MatchRegion} contains
     * refactorings only.
     */
    @Override
    boolean containsRefactoringsOnly(MatchRegion anchorMatchRegion);

}
