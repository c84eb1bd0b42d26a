package com.melnevo.index.tracking.algorithm;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IStatementOracle;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.scanner.LanguageProperties;
import eu.cqse.check.framework.shallowparser.ShallowParserException;
import eu.cqse.check.framework.shallowparser.ShallowParserFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility class for working with unit lists (which are lists of
 * {@link TrackedUnit}s). See {@link TrackedUnit} for details.
 */
class TrackedUnitUtils {

	/** We split comments at non-alphanumeric characters. */
	private static final Pattern WORD_PATTERN = Pattern.compile("[\\p{L}\\d]+");

	/** Appends the given units to the output string builder. */
	public static void appendUnits(List<TrackedUnit> units, StringBuilder builder, boolean includeOffsets) {
        for (TrackedUnit unit : units) {
            builder.append(StringUtils.LINE_SEPARATOR);
            if (includeOffsets) {
                builder.append(unit);
            } else {
                builder.append(unit.getContent());
            }
        }
	}

	/** Splits the given element into a list of units, see {@link TrackedUnit} for details. */
	public static List<TrackedUnit> splitElementIntoUnits(TokenElementInfo elementInfo) throws AssertionError {
		ELanguage language = elementInfo.getLanguage();
		// The language's default oracle; replaced by the shallow-parser wrapper when the language
		// is supported.
		IStatementOracle oracle = LanguageProperties.of(language).getStatementOracle();

		List<IToken> rawTokens = elementInfo.getRawTokens();
		if (ShallowParserFactory.supportsLanguage(language)) {
			try {
				oracle = new ShallowParserStatementOracle(ShallowParserFactory.createParser(language).parseTopLevel(rawTokens), oracle);
			} catch (ShallowParserException e) {
				// Should not happen, since language support was checked just before.
				throw new AssertionError("Impossible, as we checked for language " + language + " before!", e);
			}
		}

		return createUnits(rawTokens, oracle);
	}

	/**
	 * Splits a comment into individual {@link TrackedUnit}s (which here are single lower-cased words). Words of a
	 * single character are skipped.
	 */
	public static List<TrackedUnit> splitAndCleanComment(String text, int offset) {
		List<TrackedUnit> units = new ArrayList<>();
		Matcher matcher = WORD_PATTERN.matcher(text);
		while (matcher.find()) {
			// Lower-casing uses the default locale.
			String normalizedWord = matcher.group().toLowerCase();
			if (normalizedWord.length() > 1) {
				// The end offset is the last character's offset: word "ab" at text offset 3 yields
				// 3-4.
				units.add(new TrackedUnit(normalizedWord, offset + matcher.start(), offset + matcher.end() - 1));
			}
		}
		return units;
	}

	/**
	 * Splits the given list of tokens into a list of units by the given statement oracle. Comments are also split into
	 * separate units.
	 */
	private static List<TrackedUnit> createUnits(List<IToken> tokens, IStatementOracle oracle) {
		List<TrackedUnit> units = new ArrayList<>();
		int currentUnitStartIndex = 0;
		// A single lookahead is repositioned for each token to avoid allocations.
		UpdateableTokenListLookahead lookahead = new UpdateableTokenListLookahead(tokens, currentUnitStartIndex);
		for (int index = 0; index < tokens.size(); index++) {
			IToken token = tokens.get(index);
			ETokenType tokenType = token.getType();
			lookahead.setCurrentIndex(index);
			// The terminating token itself never joins a unit; subList excludes it.
			if (oracle.isEndOfStatementToken(tokenType, lookahead)) {
				// Consecutive terminators produce no empty units.
				if (index > currentUnitStartIndex) {
					units.add(new TrackedUnit(tokens.subList(currentUnitStartIndex, index)));
				}
				// Skipped terminators are queried again by the outer loop as it advances; the
				// check above keeps that from creating empty units.
				currentUnitStartIndex = findNextUnitStartIndex(tokens, index, oracle, lookahead);
			}
			// A comment at a unit start becomes separate word units; comments inside a statement
			// stay part of that statement's tokens.
			if (index == currentUnitStartIndex && tokenType.getTokenClass() == ETokenType.ETokenClass.COMMENT) {
				units.addAll(splitAndCleanComment(token.getText(), token.getOffset()));
				currentUnitStartIndex = index + 1;
			}
		}
		if (currentUnitStartIndex < tokens.size()) {
			units.add(new TrackedUnit(tokens.subList(currentUnitStartIndex, tokens.size())));
		}
		return units;
	}

	/**
	 * Finds the next unit start index by skipping all consecutive end-of-statement tokens starting at the given
	 * index.
	 */
	private static int findNextUnitStartIndex(List<IToken> tokens, int currentUnitStartIndex,
											  IStatementOracle oracle, UpdateableTokenListLookahead lookahead) {
		lookahead.setCurrentIndex(currentUnitStartIndex);
		while (currentUnitStartIndex < tokens.size()
				&& oracle.isEndOfStatementToken(tokens.get(currentUnitStartIndex).getType(), lookahead)) {
			currentUnitStartIndex++;
			lookahead.setCurrentIndex(currentUnitStartIndex);
		}
		return currentUnitStartIndex;
	}
}
