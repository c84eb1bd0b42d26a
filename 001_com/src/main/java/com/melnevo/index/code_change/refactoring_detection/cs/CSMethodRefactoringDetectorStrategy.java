/*
 * Sets up method refactoring detection for C# code by binding the shared C-like base strategy to
 * the C# language and handing it the given rename detector.
 */
package com.melnevo.index.code_change.refactoring_detection.cs;

import com.melnevo.index.code_change.refactoring_detection.CLikeMethodRefactoringDetectorStrategyBase;
import com.melnevo.index.code_change.refactoring_detection.RenameDetector;

import eu.cqse.check.framework.scanner.ELanguage;

import org.solmerio.engine.core.logging.ISolmeRioLogger;

/** Method refactoring detection strategy for CS code. */
public class CSMethodRefactoringDetectorStrategy extends CLikeMethodRefactoringDetectorStrategyBase {

	/** Constructor */
	public CSMethodRefactoringDetectorStrategy(RenameDetector renameDetector, ISolmeRioLogger logger) {
		// The logger argument is not passed to the base, and the class overrides nothing, so C#
		// gets exactly the base detectors and ignored token types.
		super(ELanguage.CS, renameDetector);
	}

}
