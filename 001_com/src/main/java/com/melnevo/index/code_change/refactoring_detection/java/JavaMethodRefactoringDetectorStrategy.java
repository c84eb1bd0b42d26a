/*
 * Sets up method refactoring detection for Java on top of the shared C-like base. It adds
 * Java-specific detection of the diamond operator replacing explicit type arguments, and reports
 * `final` as an ignored token type.
 */
package com.melnevo.index.code_change.refactoring_detection.java;

import com.melnevo.index.code_change.refactoring_detection.CLikeMethodRefactoringDetectorStrategyBase;
import com.melnevo.index.code_change.refactoring_detection.RenameDetector;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ETokenType;

import java.util.EnumSet;

/** Method refactoring detection strategy for JAVA code. */
public class JavaMethodRefactoringDetectorStrategy extends CLikeMethodRefactoringDetectorStrategyBase {
	/** Constructor */
	public JavaMethodRefactoringDetectorStrategy(RenameDetector renameDetector) {
		super(ELanguage.JAVA, renameDetector);
		// The base constructor has run by this point, so the inherited detector list exists and
		// this Java-only detector is added to it.
		detectors.add(new ReplaceWithDiamondDetector());
	}

	@Override
	protected EnumSet<ETokenType> getIgnoredTokenTypes() {
		// FINAL is the only token type this strategy reports as ignored.
		return EnumSet.of(ETokenType.FINAL);
	}
}
