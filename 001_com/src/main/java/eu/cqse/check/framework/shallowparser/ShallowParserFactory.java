package eu.cqse.check.framework.shallowparser;

import java.util.EnumSet;
import java.util.Set;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.shallowparser.languages.abap.AbapShallowParser;
import eu.cqse.check.framework.shallowparser.languages.clike.CLikeShallowParser;
import eu.cqse.check.framework.shallowparser.languages.gosu.GosuShallowParser;
import eu.cqse.check.framework.shallowparser.languages.matlab.MatlabShallowParser;
import eu.cqse.check.framework.shallowparser.languages.oscript.OScriptShallowParser;
import eu.cqse.check.framework.shallowparser.languages.php.PhpShallowParser;
import eu.cqse.check.framework.shallowparser.languages.plsql.PlsqlShallowParser;

/**
 * Creates the shallow parsers of the supported languages.
 */
public class ShallowParserFactory {

	/** The languages with a shallow parser. */
	private static final Set<ELanguage> SUPPORTED_LANGUAGES = EnumSet.of(ELanguage.JAVA, ELanguage.CS, ELanguage.CPP,
			ELanguage.JAVASCRIPT, ELanguage.ABAP, ELanguage.PLSQL, ELanguage.OBJECTIVE_C, ELanguage.OPEN_CL,
			ELanguage.GROOVY, ELanguage.PHP, ELanguage.MATLAB, ELanguage.GOSU, ELanguage.OSCRIPT);

	/** Returns whether a shallow parser exists for the language. */
	public static boolean supportsLanguage(ELanguage language) {
		return SUPPORTED_LANGUAGES.contains(language);
	}

	/**
	 * Creates a new shallow parser for the language. Throws an {@link IllegalArgumentException} if
	 * the language is not supported (see {@link #supportsLanguage(ELanguage)}).
	 */
	public static IShallowParser createParser(ELanguage language) {
		// supportsLanguage checks only the set, so the set and these cases must list the same
		// languages. A null language throws NullPointerException here.
		switch (language) {
		case ABAP:
			return new AbapShallowParser();
		case PLSQL:
			return new PlsqlShallowParser();
		case PHP:
			return new PhpShallowParser();
		case MATLAB:
			return new MatlabShallowParser();
		case GOSU:
			return new GosuShallowParser();
		case OSCRIPT:
			return new OScriptShallowParser();
		case JAVA:
		case CS:
		case JAVASCRIPT:
		case GROOVY:
			// These languages get a parser for their own language.
			return new CLikeShallowParser(language);
		case CPP:
		case OBJECTIVE_C:
		case OPEN_CL:
			// Objective-C and OpenCL are parsed as C++: the parser is created with CPP, not with
			// the requested language.
			return new CLikeShallowParser(ELanguage.CPP);
		default:
			throw new IllegalArgumentException("No shallow parser for language " + language);
		}
	}
}
