package org.solmerio.engine.index.analysis.comments;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import eu.cqse.check.framework.scanner.ELanguage;

/** Base class of analyzers that check whether the interfaces of code (types, methods, ...) are commented. */
public abstract class CommentCompletenessAnalyzerBase extends CommentAnalysisBase {

	/** The languages whose comment completeness can be analyzed. */
	public static final Set<ELanguage> SUPPORTED_LANGUAGES = Collections.unmodifiableSet(EnumSet.of(ELanguage.JAVA,
			ELanguage.CS, ELanguage.CPP, ELanguage.JAVASCRIPT, ELanguage.GOSU, ELanguage.PHP, ELanguage.MATLAB));
}
