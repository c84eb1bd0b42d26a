package org.solmerio.engine.index.analysis.comments;

import java.util.EnumSet;
import java.util.Set;

import eu.cqse.check.framework.scanner.ELanguage;

/** Base class of analyses that classify the comments of code (e.g. as commented-out code). */
public abstract class CommentClassificationAnalysisBase extends CommentAnalysisBase {

	/**
	 * The languages whose comments can be classified: those whose comments the scanner gives (C-like comments, Python
	 * {@code #}, PL/SQL {@code --} and ABAP {@code "} and {@code *}).
	 */
	private static final Set<ELanguage> SUPPORTED_LANGUAGES = EnumSet.of(ELanguage.JAVA, ELanguage.CS, ELanguage.CPP,
			ELanguage.JAVASCRIPT, ELanguage.GOSU, ELanguage.PHP, ELanguage.GROOVY, ELanguage.XTEND, ELanguage.KOTLIN,
			ELanguage.OBJECTIVE_C, ELanguage.OPEN_CL, ELanguage.GO, ELanguage.SWIFT, ELanguage.RUST, ELanguage.OSCRIPT,
			ELanguage.PYTHON, ELanguage.PLSQL, ELanguage.ABAP);

	/** Returns whether the comments of the language can be classified. */
	public static boolean isSupportedLanguage(ELanguage language) {
		// Languages outside the set, and null, give false.
		return SUPPORTED_LANGUAGES.contains(language);
	}
}
