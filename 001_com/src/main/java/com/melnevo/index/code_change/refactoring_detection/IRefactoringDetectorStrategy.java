/*
 * Generic contract for deciding whether a matched region of type T changed only through
 * refactorings.
 */
package com.melnevo.index.code_change.refactoring_detection;

import com.melnevo.index.code_change.MatchRegion;

public interface IRefactoringDetectorStrategy<T extends MatchRegion> {

    boolean containsRefactoringsOnly(T anchorMatchRegion);

}
