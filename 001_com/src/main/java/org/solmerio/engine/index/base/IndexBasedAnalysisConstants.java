package org.solmerio.engine.index.base;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import eu.cqse.check.framework.scanner.ELanguage;

/** Constants of the index-based analyses. */
public class IndexBasedAnalysisConstants {

	/** The languages the analyses support: all but plain text. */
	public static final Set<ELanguage> SUPPORTED_LANGUAGES = Collections
			.unmodifiableSet(EnumSet.complementOf(EnumSet.of(ELanguage.TEXT)));
}
