package eu.cqse.check.framework.preprocessor;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import eu.cqse.check.framework.preprocessor.c.CPreprocessor;
import eu.cqse.check.framework.scanner.ELanguage;

/**
 * Creates the preprocessors of languages.
 */
public class PreprocessorFactory {

	/** The languages that use the C preprocessor. */
	public static final Set<ELanguage> C_PREPROCESSOR_LANGUAGES = Collections
			.unmodifiableSet(EnumSet.of(ELanguage.CPP, ELanguage.OBJECTIVE_C, ELanguage.OPEN_CL));

	/**
	 * Returns a preprocessor that works on the file alone (without included files), or empty if the
	 * language has no preprocessor.
	 */
	public static Optional<IPreprocessor> createLocalPreprocessor(ELanguage language) {
		// Only CPP, OBJECTIVE_C and OPEN_CL get a preprocessor. Other languages get empty, and
		// callers use the tokens unchanged.
		if (C_PREPROCESSOR_LANGUAGES.contains(language)) {
			// A new instance on each call, so no state is shared between elements.
			return Optional.of(new CPreprocessor());
		}
		return Optional.empty();
	}
}
