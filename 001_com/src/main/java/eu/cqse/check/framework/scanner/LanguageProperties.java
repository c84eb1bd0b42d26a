package eu.cqse.check.framework.scanner;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.collections.ILookahead;

/**
 * Properties of a language beyond its tokens, such as how its statements end.
 */
public class LanguageProperties {

	/** Cache of properties per language. */
	private static final Map<ELanguage, LanguageProperties> PROPERTIES = new EnumMap<>(ELanguage.class);

	/** The language. */
	private final ELanguage language;

	/** The statement oracle. */
	private final IStatementOracle statementOracle;

	private LanguageProperties(ELanguage language) {
		this.language = language;
		// The oracle is built once per language from the fixed set of end types and never changes.
		this.statementOracle = new TokenTypeStatementOracle(getStatementEndTypes(language));
	}

	/** Returns the properties of the given language. */
	public static synchronized LanguageProperties of(ELanguage language) {
		// The method is synchronized because EnumMap is not thread-safe. Each language gets one
		// instance, built on first request and shared afterwards.
		return PROPERTIES.computeIfAbsent(language, LanguageProperties::new);
	}

	/** Returns the language. */
	public ELanguage getLanguage() {
		return language;
	}

	/** Returns the oracle telling which tokens end statements. */
	public IStatementOracle getStatementOracle() {
		return statementOracle;
	}

	/** Returns the token types that end statements in the given language. */
	private static Set<ETokenType> getStatementEndTypes(ELanguage language) {
		// ABAP statements end only at '.', PL/SQL statements only at ';'. Every other language
		// also ends them at '{' and '}', so a block opener or closer ends the statement before it.
		switch (language) {
		case ABAP:
			return EnumSet.of(ETokenType.DOT);
		case PLSQL:
			return EnumSet.of(ETokenType.SEMICOLON);
		default:
			return EnumSet.of(ETokenType.SEMICOLON, ETokenType.LBRACE, ETokenType.RBRACE);
		}
	}

	/** Statement oracle that ends statements at tokens of a fixed set of types. */
	private static class TokenTypeStatementOracle implements IStatementOracle {

		/** The types ending statements. */
		private final Set<ETokenType> endTypes;

		/** Constructor. */
		private TokenTypeStatementOracle(Set<ETokenType> endTypes) {
			this.endTypes = endTypes;
		}

		/** {@inheritDoc} */
		@Override
		public <X extends Exception> boolean isEndOfStatementToken(ETokenType tokenType, ILookahead<IToken, X> tokens) {
			// The lookahead is ignored. Both methods decide by the token type alone, so they
			// always give the same answer for the same type.
			return endTypes.contains(tokenType);
		}

		/** {@inheritDoc} */
		@Override
		public <X extends Exception> boolean isEndOfStatementTokenType(ETokenType tokenType,
				ILookahead<ETokenType, X> tokens) {
			return endTypes.contains(tokenType);
		}
	}
}
