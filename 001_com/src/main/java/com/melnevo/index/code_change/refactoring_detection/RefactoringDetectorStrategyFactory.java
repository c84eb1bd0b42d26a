/*
 * Picks the refactoring-detection strategy for a source language and hands it the shared rename
 * detector. ABAP, C#, Java and C++ get method-level strategies built around that detector, and the
 * C# and C++ strategies also receive the logger. Every other language gets a detector that only
 * filters comments.
 */
package com.melnevo.index.code_change.refactoring_detection;

import com.melnevo.index.code_change.MatchRegion;
import com.melnevo.index.code_change.refactoring_detection.abap.AbapMethodRefactoringDetectorStrategy;
import com.melnevo.index.code_change.refactoring_detection.c_cpp.CppMethodRefactoringDetectorStrategy;
import com.melnevo.index.code_change.refactoring_detection.cs.CSMethodRefactoringDetectorStrategy;
import com.melnevo.index.code_change.refactoring_detection.java.JavaMethodRefactoringDetectorStrategy;
import com.melnevo.index.code_change.refactoring_detection.other.CommentFilteringOnlyRefectoringDetector;

import eu.cqse.check.framework.scanner.ELanguage;

import org.solmerio.engine.core.logging.ISolmeRioLogger;

public class RefactoringDetectorStrategyFactory {

	/** Creates a language-specific refactoring detector based on the given language. */
	public static IRefactoringDetectorStrategy<? extends MatchRegion> createRefactoringDetectorStrategy(
			ELanguage language, RenameDetector renameDetector, ISolmeRioLogger logger) {
		IRefactoringDetectorStrategy<? extends MatchRegion> refactoringDetectorStrategy;
		// Switching on a null language throws a NullPointerException, so callers must always pass
		// a language.
		switch (language) {
		case ABAP:
			refactoringDetectorStrategy = new AbapMethodRefactoringDetectorStrategy(renameDetector);
			break;
		case CS:
			refactoringDetectorStrategy = new CSMethodRefactoringDetectorStrategy(renameDetector, logger);
			break;
		case JAVA:
			refactoringDetectorStrategy = new JavaMethodRefactoringDetectorStrategy(renameDetector);
			break;
		case CPP:
			refactoringDetectorStrategy = new CppMethodRefactoringDetectorStrategy(renameDetector, logger);
			break;
		// Here the rename detector and logger go unused, so renames found elsewhere have no effect
		// on these languages.
		default:
			refactoringDetectorStrategy = new CommentFilteringOnlyRefectoringDetector();
		}
		return refactoringDetectorStrategy;
	}
}
