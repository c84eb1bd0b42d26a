package com.melnevo.index.dataflow;

import eu.cqse.check.framework.core.CheckException;
import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.util.tokens.TokenStreamTransformationPattern;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.core.ISolmeRioParameterObject;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * This class contains parameters which do not affect a particular analysis, but all of them.
 */
public class DataflowConfigurationParameters
		implements ISolmeRioParameterObject {

	/** The name of the parameter which holds this configuration. */
	public static final String CONFIG_PARAMETER_NAME = "config";

	/** {@link #reportUnusedStaticAndPrivateMethodParameters} */
	public static final String REPORT_UNUSED_STATIC_AND_PRIVATE_METHOD_PARAMETERS = "reportUnusedStaticAndPrivateMethodParameters";

	/** {@link #trivialValues} */
	public static final String TRIVIAL_VALUES = "trivialValues";

	/** {@link #identifierBasedFilters} */
	public static final String IDENTIFIER_BASED_FILTER_PARAMETER = "identifierBasedFilter";

	/** The identifier attribute of {@see identifierBasedFilter}. */
	public static final String IDENTIFIER_BASED_FILTER_ATTRIBUTE = "identifier";

	/** The name of the token transformation parameter. */
	public static final String TOKEN_TRANSFORMATION_PARAMETER = "transformation";

	/** {@see tokenTransformation}. */
	public static final String TOKEN_TRANSFORMATION_LANGUAGE_ATTRIBUTE = "language";

	/** {@see tokenTransformation}. */
	public static final String TOKEN_TRANSFORMATION_SEARCH_PATTERN_ATTRIBUTE = "searchPattern";

	/** {@see tokenTransformation}. */
	public static final String TOKEN_TRANSFORMATION_REPLACEMENT_PATTERN_ATTRIBUTE = "replacementPattern";

	/**
	 * Whether dead store findings on formal parameters of static and private methods are reported. Suppressing them
	 * avoids false positives in code that does not consistently use override annotations.
	 */
	private boolean reportUnusedStaticAndPrivateMethodParameters = false;

	/** A list of trivial values, these values will not report data flow analysis findings. */
	private List<String> trivialValues = new ArrayList<>();

	/**
	 * A list of all identifiers, which allow to set all nullpointer findings to not record for them.
	 */
	private final Set<String> identifierBasedFilters = new HashSet<>();

	/** The token transformations used by the analyses. */
	private final List<TokenStreamTransformationPattern> tokenTransformations = new ArrayList<>();

	/**
	 * Adds a language specific token transformation to {@link #tokenTransformations}.
	 *
	 * @see TokenStreamTransformationPattern for details about the pattern.
	 */
	@ASolmeRioParameter(name = TOKEN_TRANSFORMATION_PARAMETER, description = "Transforms the tokens according to the given patterns. "
			+ "Currently works only for Java, C#, and Abap.", minOccurrences = 0)
	public void addTokenTransformation(
			@ASolmeRioAttribute(name = TOKEN_TRANSFORMATION_LANGUAGE_ATTRIBUTE, description = "The language the pattern applies to.")
			ELanguage language,
			@ASolmeRioAttribute(name = TOKEN_TRANSFORMATION_SEARCH_PATTERN_ATTRIBUTE, description = "The search pattern.")
			String searchPattern,
			@ASolmeRioAttribute(name = TOKEN_TRANSFORMATION_REPLACEMENT_PATTERN_ATTRIBUTE, description = "The replacement pattern.")
			String replacementPattern) throws SolmeRioException {
		try {
			// An invalid pattern raises a CheckException, which is rethrown as a SolmeRioException
			// so that configuration loading fails.
			tokenTransformations.add(new TokenStreamTransformationPattern(searchPattern, replacementPattern, language));
		} catch (CheckException e) {
			throw new SolmeRioException(e);
		}
	}

	/**
	 * Sets #reportUnusedStaticAndPrivateMethodParameters.
	 */
	@ASolmeRioParameter(name = CONFIG_PARAMETER_NAME, description = "Configuration options", minOccurrences = 0)
	public void setFilterDeadStoresOnTemplateMethodParameters(
			@ASolmeRioAttribute(name = REPORT_UNUSED_STATIC_AND_PRIVATE_METHOD_PARAMETERS, defaultValue = "false", description =
					"If this is enabled, dead store findings on formal parameters of static and private "
							+ "methods will be reported. Disabling this if Java's or C# override is not consistently used "
							+ "will increase false positives in systems with lots of template methods. "
							+ "This option has no effect in languages other than Java and C#.")
			boolean reportUnusedStaticAndPrivateMethodParameters) {
		// The method name says "filter", but the stored flag means "report". A value of true
		// causes the findings to be reported.
		this.reportUnusedStaticAndPrivateMethodParameters = reportUnusedStaticAndPrivateMethodParameters;
	}

	/** Adds a value to the trivial values. */
	@ASolmeRioParameter(name = TRIVIAL_VALUES, description = "trivial values", minOccurrences = 0)
	public void addTrivialValue(
			@ASolmeRioAttribute(name = TRIVIAL_VALUES, description =
					"If a variable is not read after a value specified here gets assigned, it will not be reported "
							+ "as dead store.")
			String trivialValue) {
		trivialValues.add(trivialValue);
	}

	/**
	 * Adds an identifier to the list of identifiers which, when present in a method, will silence all nullpointer
	 * findings for this method.
	 */
	@ASolmeRioParameter(name = IDENTIFIER_BASED_FILTER_PARAMETER, description =
			"If these identifiers are found in a method, all nullpointer findings will be ignored for it. "
					+ "Can be used to control false positives caused e.g. by custom null-check methods.",
			minOccurrences = 0)
	public void addIdentifierBasedFilter(
			@ASolmeRioAttribute(name = IDENTIFIER_BASED_FILTER_ATTRIBUTE, description = "The identifier. Case-sensitive.")
			String identifier) {
		// Identifiers are stored in a set, so duplicates are kept once. Matching is
		// case-sensitive.
		identifierBasedFilters.add(identifier);
	}

	/** Add default transformations which are always performed */
	public DataflowConfigurationParameters() {
		// The default transformations are added in the constructor, so they come before any
		// configured ones and cannot be removed through configuration.
		addDefaultTransformations();
	}

	/** Adds default transformations to {@link #tokenTransformations}. */
	private void addDefaultTransformations() {
		// C#: guard accesses to $a1.HasValue with a null check on $a1
		try {
			// This C# pattern rewrites $a1.HasValue into "($a1 != null && $a1.HasValue)". The
			// inserted null check lets the analysis see that $a1 is non-null wherever HasValue was
			// tested.
			tokenTransformations.add(new TokenStreamTransformationPattern("$a1.HasValue",
					"($a1 != null && $a1.HasValue)", ELanguage.CS));
		} catch (CheckException e) {
			// The pattern is a constant, so this branch is not expected to run.
			CCSMAssert.fail("Should never happen, as this pattern has been tested.");
		}
	}

	/**
	 * Returns an unmodifiable list of token transformations.
	 */
	public List<TokenStreamTransformationPattern> getTokenTransformations() {
		// Callers get a read-only view of the list, not a copy, so transformations added later are
		// still visible through it.
		return CollectionUtils.asUnmodifiable(tokenTransformations);
	}

	/**
	 * Whether or not static and private methods should be checked for unused parameters
	 */
	public boolean shouldReportUnusedStaticAndPrivateMethodParameters() {
		return reportUnusedStaticAndPrivateMethodParameters;
	}

	/** Returns the list of trivial values. */
	public List<String> getTrivialValues() {
		// Unlike the other getters, this returns the live mutable list, so changes made by callers
		// affect the configuration.
		return trivialValues;
	}

	/** Returns an unmodifiable set of identifier based filters. */
	public UnmodifiableSet<String> getIdentifierBasedFilters() {
		return CollectionUtils.asUnmodifiable(this.identifierBasedFilters);
	}
}
