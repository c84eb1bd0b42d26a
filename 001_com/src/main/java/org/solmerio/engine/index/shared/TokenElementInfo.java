package org.solmerio.engine.index.shared;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.element_details.IElementDetail;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

import eu.cqse.check.framework.preprocessor.IPreprocessor;
import eu.cqse.check.framework.preprocessor.PreprocessorFactory;
import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.scanner.ScannerUtils;
import eu.cqse.check.framework.shallowparser.ShallowParserException;
import eu.cqse.check.framework.shallowparser.ShallowParserFactory;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/**
 * A token element: the stored content of a file together with its tokens and shallow entities, which are
 * computed from the text on first use. Preprocessing is local, i.e. uses only the file itself.
 */
public class TokenElementInfo extends BasicTokenElementInfo {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LogManager.getLogger();

	/** All tokens of the text (lazily computed). */
	private transient List<IToken> rawTokens;

	/** The tokens outside filtered regions (lazily computed). */
	private transient List<IToken> tokens;

	/** The locally preprocessed tokens (lazily computed). */
	private transient List<IToken> preprocessedTokens;

	/** Constructor. */
	public TokenElementInfo(String uniformPath, ELanguage language, String text, List<Deletion> filterDeletions,
			List<? extends IElementDetail> details) {
		super(uniformPath, language, text, filterDeletions, details);
	}

	/** Creates a token element with local preprocessing and without filtered regions or details. */
	public static TokenElementInfo createWithLocalPreprocessing(String uniformPath, ELanguage language, String text) {
		return createWithLocalPreprocessing(uniformPath, language, text, Collections.emptyList(),
				Collections.emptyList());
	}

	/** Creates a token element with local preprocessing. */
	public static TokenElementInfo createWithLocalPreprocessing(String uniformPath, ELanguage language, String text,
			List<Deletion> filterDeletions, List<? extends IElementDetail> details) {
		return new TokenElementInfo(uniformPath, language, text, filterDeletions, details);
	}

	/** Returns all tokens of the text, including those in filtered regions. */
	public synchronized UnmodifiableList<IToken> getRawTokens() {
		// The caches are transient, so after deserialization they are null and get recomputed
		// here; the method lock makes concurrent callers compute each cache once.
		if (rawTokens == null) {
			// Copies the scanner result so the cached list belongs to this element alone.
			rawTokens = new ArrayList<>(ScannerUtils.getTokens(getText(), getLanguage()));
		}
		return CollectionUtils.asUnmodifiable(rawTokens);
	}

	/** Returns the tokens that do not start in a filtered region. */
	public synchronized UnmodifiableList<IToken> getTokens() {
		if (tokens == null) {
			List<Deletion> deletions = getFilterDeletions();
			// Only the start offset is tested, so a token that starts before a filtered region and
			// reaches into it is kept. The nested getRawTokens call takes the same lock again,
			// which is reentrant.
			tokens = CollectionUtils.filter(getRawTokens(),
					token -> !Deletion.isFilteredOffset(token.getOffset(), deletions));
		}
		return CollectionUtils.asUnmodifiable(tokens);
	}

	/**
	 * Returns the unfiltered tokens after local preprocessing. For languages without preprocessor
	 * these are the raw tokens.
	 */
	public synchronized UnmodifiableList<IToken> getPreprocessedTokens() {
		if (preprocessedTokens == null) {
			// Preprocesses the raw tokens, not the filtered ones, so filtered regions remain in
			// this cached result.
			preprocessedTokens = preprocess(getRawTokens());
		}
		return CollectionUtils.asUnmodifiable(preprocessedTokens);
	}

	/** Returns the shallow entities parsed from all tokens (or <code>null</code> if parsing is not possible). */
	public UnmodifiableList<ShallowEntity> getRawShallowEntities() {
		// Not cached: every call parses again.
		return parse(getRawTokens());
	}

	/**
	 * Returns the shallow entities parsed from the unfiltered tokens without preprocessor directives, or
	 * <code>null</code> if the element is filtered completely or cannot be parsed.
	 */
	public UnmodifiableList<ShallowEntity> getShallowEntitiesWithoutPreprocessorTokens() {
		// Returns null before parsing, so callers cannot tell a fully filtered element from a
		// parse failure.
		if (isFilteredCompletely()) {
			return null;
		}
		// Directives are removed after filtering; the result is parsed again on every call.
		return parse(CollectionUtils.filter(getTokens(),
				token -> token.getType() != ETokenType.PREPROCESSOR_DIRECTIVE));
	}

	/**
	 * Returns the shallow entities parsed from the locally preprocessed unfiltered tokens, or
	 * <code>null</code> if the element is filtered completely or cannot be parsed.
	 */
	public UnmodifiableList<ShallowEntity> getShallowEntitiesWithPreprocessorTokens() {
		if (isFilteredCompletely()) {
			return null;
		}
		// Unlike getPreprocessedTokens, this preprocesses the filtered tokens and does not cache
		// the result.
		return parse(preprocess(getTokens()));
	}

	/** Runs the local preprocessor of the language (if any) on a copy of the given tokens. */
	private List<IToken> preprocess(List<IToken> input) {
		Optional<IPreprocessor> preprocessor = PreprocessorFactory.createLocalPreprocessor(getLanguage());
		if (!preprocessor.isPresent()) {
			// Returns a copy so the caller's list and the cached lists are never shared.
			return new ArrayList<>(input);
		}
		// The preprocessor receives a copy, so it may change the list without touching cached
		// tokens.
		return preprocessor.get().preprocess(getUniformPath(), new ArrayList<>(input));
	}

	/** Parses the tokens with the shallow parser of the language, <code>null</code> if not possible. */
	private UnmodifiableList<ShallowEntity> parse(List<IToken> input) {
		// An unsupported language gives null, the same result as a parse error.
		if (!ShallowParserFactory.supportsLanguage(getLanguage())) {
			return null;
		}
		try {
			return CollectionUtils.asUnmodifiable(ShallowParserFactory.createParser(getLanguage()).parseTopLevel(input));
		} catch (ShallowParserException e) {
			// A parse failure is logged and turned into null instead of being thrown.
			LOGGER.warn("Could not parse " + getUniformPath() + ": " + e.getMessage(), e);
			return null;
		}
	}
}
