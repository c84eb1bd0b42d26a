package org.solmerio.engine.index.analysis.comments;

import java.util.EnumSet;
import java.util.Set;

import eu.cqse.check.framework.scanner.ELanguage;

/** Base class of analyses that classify the comments of code (e.g. as commented-out code). */
public abstract class CommentClassificationAnalysisBase extends CommentAnalysisBase {

	/** The languages whose comments can be classified. */
	private static final Set<ELanguage> SUPPORTED_LANGUAGES = EnumSet.of(ELanguage.JAVA, ELanguage.CS, ELanguage.CPP,
			ELanguage.JAVASCRIPT, ELanguage.GOSU, ELanguage.PHP);

	/** Returns whether the comments of the language can be classified. */
	public static boolean isSupportedLanguage(ELanguage language) {
		return SUPPORTED_LANGUAGES.contains(language);
	}
}
