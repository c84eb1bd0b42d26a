package eu.cqse.check.framework.typetracker;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Creates the extractors of declared variables for the supported languages.
 */
public class TypeInfoExtractorFactory {

	/** The supported languages. */
	private static final Set<ELanguage> SUPPORTED_LANGUAGES = EnumSet.of(ELanguage.JAVA, ELanguage.CS,
			ELanguage.CPP, ELanguage.ABAP);

	/** Returns whether the language is supported. */
	public static boolean supportsLanguage(ELanguage language) {
		return SUPPORTED_LANGUAGES.contains(language);
	}

	/**
	 * Returns the extractor for the language. The top level entities of the file are needed for
	 * languages that declare method parameters apart from the implementation (ABAP).
	 */
	public static ITypeInfoExtractor getTypeInfoExtractor(ELanguage language, List<ShallowEntity> entities) {
		// ABAP is checked first because it needs the root entities; every other supported language
		// shares the C-like extractor.
		if (language == ELanguage.ABAP) {
			return new AbapTypeInfoExtractor(entities);
		}
		// Unsupported languages throw, so callers should check supportsLanguage first.
		if (!supportsLanguage(language)) {
			throw new IllegalArgumentException("No type information extractor for " + language);
		}
		return new CLikeTypeInfoExtractor();
	}
}
