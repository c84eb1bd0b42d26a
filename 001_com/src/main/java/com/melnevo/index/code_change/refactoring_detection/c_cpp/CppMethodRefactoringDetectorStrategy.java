/*
 * Sets up method refactoring detection for C/C++ by handing the CPP language and the given rename
 * detector to the base class shared by C-like languages, and overrides none of that class's
 * methods.
 */
package com.melnevo.index.code_change.refactoring_detection.c_cpp;

import com.melnevo.index.code_change.refactoring_detection.CLikeMethodRefactoringDetectorStrategyBase;
import com.melnevo.index.code_change.refactoring_detection.RenameDetector;

import eu.cqse.check.framework.scanner.ELanguage;

import org.solmerio.engine.core.logging.ISolmeRioLogger;

/** Method refactoring detection strategy for C/C++ code. */
public class CppMethodRefactoringDetectorStrategy extends CLikeMethodRefactoringDetectorStrategyBase {

	/** Constructor */
	public CppMethodRefactoringDetectorStrategy(RenameDetector renameDetector, ISolmeRioLogger logger) {
		super(ELanguage.CPP, renameDetector);
	}

}
