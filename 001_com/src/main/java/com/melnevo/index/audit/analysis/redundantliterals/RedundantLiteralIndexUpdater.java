package com.melnevo.index.audit.analysis.redundantliterals;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BinaryOperator;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.pattern.PatternList;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Collects literals / appearance count in a file.
 */
@ASolmeRioProcessor(description = "Analyzes the redundant literals.")
public class RedundantLiteralIndexUpdater extends SolmeRioProcessorBase {

	/** Index to read and write data */
	@ASolmeRioFieldParameter(parameter = RedundantLiteralIndex.INDEX_NAME, attribute = "rw-index", description = "The index used for storing the redundant literals.")
	public RedundantLiteralIndex index;

	/**
	 * Regex to exclude certain string constants from the analysis.
	 */
	private static final String[] EXCLUDE_PATTERNS = { "\"all\"", "\"allDeprecation\"", "\"allJavadoc\"",
			"\"assertIdentifier\"", "\"boxing\"", "\"cast\"", "\"charConcat\"", "\"conditionAssign\"",
			"\"constructorName\"", "\"dep\"", "\"deprecation\"", "\"discouraged\"", "\"divzero\"", "\"empty\"",
			"\"emptyBlock\"", "\"enumSwitch\"", "\"fallthrough\"", "\"fieldHiding\"", "\"finalBound\"", "\"finally\"",
			"\"forbidden\"", "\"hiding\"", "\"incomplete\"", "\"indirectStatic\"", "\"intfAnnotation\"",
			"\"intfNonInherited\"", "\"javadoc\"", "\"localHiding\"", "\"maskedCatchBlocks\"", "\"nls\"",
			"\"noEffectAssign\"", "\"none\"", "\"null\"", "\"nullDereference\"", "\"over\"", "\"overrides\"",
			"\"paramAssign\"", "\"path\"", "\"pkgDefaultMethod\"", "\"raw\"", "\"rawtypes\"", "\"restriction\"",
			"\"semicolon\"", "\"serial\"", "\"specialParamHiding\"", "\"static\"", "\"staticReceiver\"", "\"super\"",
			"\"suppress\"", "\"synthetic\"", "\"syntheticAccess\"", "\"tasks\"", "\"typeHiding\"", "\"unchecked\"",
			"\"unnecessaryElse\"", "\"unqualified\"", "\"unused\"", "\"unusedArgument\"", "\"unusedImport\"",
			"\"unusedLabel\"", "\"unusedLocal\"", "\"unusedPrivate\"", "\"unusedThrown\"", "\"uselessTypeCheck\"",
			"\"varargsCast\"", "\"warningToken\"", "[\"']?\\d{1,2}[\"']?", "0.*", "\"\\s*\"" };

	/**
	 * Built once in the static block below from the exclusion strings and shared by every updater
	 * instance.
	 */
	private static final PatternList COMPILED_EXCLUDE_PATTERNS = new PatternList();

	static {
		// Every exclusion string is compiled as a regex, and a token is excluded when any of these
		// patterns matches its text, including its quotes. For example, "\"unused\"" matches the
		// quoted literal unused, "[\"']?\\d{1,2}[\"']?" matches one- or two-digit numbers with or
		// without quotes, "0.*" matches any text that starts with zero, and "\"\\s*\"" matches
		// empty or blank strings.
		for (String regex : RedundantLiteralIndexUpdater.EXCLUDE_PATTERNS) {
			COMPILED_EXCLUDE_PATTERNS.add(Pattern.compile(regex));
		}
	}

	/** Filename delta */
	private KeyDelta contentDelta;
	/** Filename index */
	private TokenElementIndex contentIndex;
	/** Filename index */
	private TokenElementIndex prevIndex;

	/** Constructor. */
	public RedundantLiteralIndexUpdater() {
	}

	/** Set the previous index, the index of the current commit and the affected files. */
	@ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1, description = "The index and delta providing the content information of this scope.")
	public void setContentIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index.") TokenElementIndex index,
			@ASolmeRioAttribute(name = "r-prev-index", description = "The index.") TokenElementIndex prevIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {

		this.prevIndex = prevIndex;
		contentDelta = delta;
		contentIndex = index;
	}

	@Override
	public Object process() throws SolmeRioException {
		// Changed files first have their previous counts subtracted, then added or changed files
		// are read from the current index, and their counts replace the stored per-file counts.
		// Deleted files are read from the previous index, because the current one no longer holds
		// them, and their counts are subtracted.
		processFiles(prevIndex.getValues(contentDelta.getAddedOrChangedKeysAsStrings(), false),
				CounterSet::removeSecondFromFirst);
		processFiles(contentIndex.getValues(contentDelta.getAddedOrChangedKeysAsStrings(), true),
				RedundantLiteralIndexUpdater::overwriteFirstWithSecond);
		processFiles(prevIndex.getValues(contentDelta.getDeletedKeysAsStrings(), true),
				CounterSet::removeSecondFromFirst);
		return null;
	}

	/** When a new token element info arrives, we overwrite all previous literal count with the data extracted from the latest token element info. */
	public static CounterSet<String> overwriteFirstWithSecond(CounterSet<String> first, CounterSet<String> second) {
		// The per-file counts from second go in first. Any file present in both is dropped from
		// first before first is added, so each file ends up with only its newest count. For
		// example, first {A:3, B:1} and second {A:5} give {A:5, B:1}.
		CounterSet<String> merged = new CounterSet<>();
		merged.add(second);
		first.removeAll(second.getKeys());
		merged.add(first);
		return merged;
	}

	/** Retrieve the token element info for the given file names and adds / updates literal counts in global literal map. */
	private void processFiles(List<TokenElementInfo> tokenElementInfos,
			BinaryOperator<CounterSet<String>> mergeFunction) throws StorageException {

		PairList<String, CounterSet<String>> literals = new PairList<>();
		for (TokenElementInfo tokenElementInfo : tokenElementInfos) {
			// Each file contributes one pair per distinct literal, so the same literal can appear
			// in several pairs; merging across them is left to setOrMergeValues.
			literals.addAll(new PairList<>(extractLiterals(tokenElementInfo)));
		}

		index.setOrMergeValues(new PairList<>(literals), mergeFunction);
	}

	/** Extracts the literal strings from the tokens of the given token element info. */
	protected Map<String, CounterSet<String>> extractLiterals(TokenElementInfo tokenElementInfo) {
		// Tokens are grouped by their exact text, so "x" and 'x' are counted as different
		// literals.
		Map<String, Long> counts = tokenElementInfo.getTokens().stream().filter(RedundantLiteralIndexUpdater::isIncluded).collect(
				Collectors.groupingBy(token -> token.getText(), Collectors.counting()));

		Map<String, CounterSet<String>> literals = new HashMap<>();
		for (Map.Entry<String, Long> count : counts.entrySet()) {
			// Throws ArithmeticException if a literal occurs more than Integer.MAX_VALUE times in
			// one file.
			literals.put(count.getKey(),
					new CounterSet<String>(tokenElementInfo.getUniformPath(), Math.toIntExact(count.getValue())));
		}

		return literals;
	}

	/** Returns true if the given token is included for all checks */
	private static boolean isIncluded(IToken token) {
		// Only literal-class tokens are counted. Null, boolean and class literals, along with any
		// text matching an exclusion pattern, are left out.
		return token.getType().getTokenClass() == ETokenType.ETokenClass.LITERAL && !isExcluded(token);
	}

	/** Returns true if the given token is excluded */
	protected static boolean isExcluded(IToken token) {

		if (token.getType() == ETokenType.NULL_LITERAL) {
			// NULL values
			return true;
		}

		if (token.getType() == ETokenType.BOOLEAN_LITERAL) {
			// BOOLEAN values
			return true;
		}

		if (token.getType() == ETokenType.CLASS_LITERAL) {
			// CLASS values
			return true;
		}

		if (COMPILED_EXCLUDE_PATTERNS.matchesAny(token.getText())) {
			// values used for specific purposes
			return true;
		}

		return false;
	}
}
