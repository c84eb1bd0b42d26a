package eu.cqse.check.framework.preprocessor;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.IToken;

/**
 * Utility methods for preprocessing.
 */
public class PreprocessorUtils {

	/**
	 * Shared by all callers of the static methods below.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The maximal number of tokens after preprocessing; more tokens (e.g. by excessive macro
	 * expansion) are not analyzed.
	 */
	public static final int MAX_PREPROCESSED_TOKENS = 2_000_000;

	/** Returns whether the language has a preprocessor. */
	public static boolean hasPreprocessor(ELanguage language) {
		return PreprocessorFactory.C_PREPROCESSOR_LANGUAGES.contains(language);
	}

	/** Clears the tokens if there are more than {@link #MAX_PREPROCESSED_TOKENS}, logging a warning. */
	public static void clearIfTokenNumberLimitExceeded(List<IToken> tokens, String uniformPath) {
		// The limit is exclusive: a list of exactly 2,000,000 tokens is kept, 2,000,001 is
		// cleared.
		if (tokens.size() > MAX_PREPROCESSED_TOKENS) {
			LOGGER.warn("Preprocessing " + uniformPath + " yields " + tokens.size() + " tokens (more than "
					+ MAX_PREPROCESSED_TOKENS + "); the file is not analyzed.");
			// The caller's list is emptied in place, so an empty list afterwards means the file is
			// skipped.
			tokens.clear();
		}
	}
}
