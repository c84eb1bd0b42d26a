/*
 * Builds per-language naming convention checks, each being a set of default regexes keyed by token
 * class such as types, methods or constants. The constructor creates one descriptor per language
 * from a map of token class to regex; each descriptor appends its regexes to the shared regexes
 * list and keeps options that hold only an index into that list, so reads and writes of an option
 * go through the list. At project setup, if any language's finding is not OFF, one parallel
 * NamingConventionSynchronizer trigger gets a block parameter for every language and token class,
 * and every finding gets a schema entry. Quality indicator registration adds a group for each
 * configured language, and every group except the C# one joins the "Naming" indicator.
 */
package com.melnevo.index.configuration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.melnevo.index.naming.NamingConventionSynchronizer;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.index.analysis.naming.ENamingConventionTokenClass;
import org.solmerio.engine.index.analysis.naming.NamingConventionGroup;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Defines naming conventions check.
 */
public class NamingConventionConfiguration extends AnalysisConfigurationBase {

	/** Quality indicator name. */
	public static final String QUALITY_INDICATOR_NAME = "Naming";

	/** A pattern that matches any name. */
	private static final String ALLOW_ALL = ".*";

	private static final String UPPERCASE_START = "[A-Z][a-zA-Z0-9]*";

	/**
	 * Dot-separated segments, each with an optional leading @, such as "System.Collections"; every
	 * segment needs at least two characters because \w+ follows the first one.
	 */
	private static final String CS_NAMESPACE = "@?[a-z_A-Z]\\w+(?:\\.@?[a-z_A-Z]\\w+)*";

	/**
	 * Segments joined by "::", for example "std::chrono"; the first character of each segment must
	 * be a letter.
	 */
	private static final String CPP_NAMESPACE = "[a-zA-Z][a-z_A-Z0-9]*(::[a-zA-Z][a-z_A-Z0-9]*)*";

	private static final String LOWERCASE_START = "[a-z][a-zA-Z0-9]*";

	/**
	 * Used only as a prefix, so the Gosu attribute rule allows both "_count" and "count".
	 */
	private static final String OPTIONAL_UNDERSCORE = "_?";

	/**
	 * Dots may follow the first lowercase letter, so a JavaScript method name such as
	 * "util.format" fits.
	 */
	private static final String LOWERCASE_START_AND_DOT = "[a-z][\\.a-zA-Z0-9]*";

	/**
	 * For constants such as "MAX_SIZE"; only uppercase letters, digits and underscores after the
	 * first letter.
	 */
	private static final String ALL_UPPERCASE = "[A-Z][_A-Z0-9]*";

	/**
	 * For package-like names such as "com.example.util".
	 */
	private static final String ALL_LOWERCASE_AND_DOT = "[a-z][a-z_0-9.]*";

	private static final String OPTIONAL_AT = "@?";

	/**
	 * Escaped so that the dollar is matched literally, giving PHP names such as "$count" when
	 * combined with LOWERCASE_START.
	 */
	private static final String DOLLAR = "\\$";

	/**
	 * Either an uppercase-start identifier or text wrapped in #' and '# that may contain spaces,
	 * such as "#'My Type'#".
	 */
	private static final String OSCRIPT_TYPE_NAME = "([A-Z][a-zA-Z0-9]*|#'[a-zA-Z0-9 ]+'#)";

	/**
	 * An uppercase prefix followed by any number of "::" type names, for example "ABC::Widget".
	 */
	private static final String OSCRIPT_PACKAGE_NAME = "[A-Z]+(::" + OSCRIPT_TYPE_NAME + ")*";

	/** rules for the different languages. */
	private final List<NamingConventionDescriptor> conventions = new ArrayList<NamingConventionDescriptor>();

	/** The list of regular expressions. */
	private final List<String> regexes = new ArrayList<String>();

	/** Constructor. */
	public NamingConventionConfiguration() {
		// The order of these calls fixes the positions in the regexes list: Java adds 7 rules and
		// takes indices 0 to 6, so C++ with 8 rules takes 7 to 14, and so on.
		conventions.add(createJavaConvention());
		conventions.add(createCppConvention());
		conventions.add(createCsConvention());
		conventions.add(createJavaScriptConvention());
		conventions.add(createMatlabConvention());
		conventions.add(createPhpConvention());
		conventions.add(createGosuConvention());
		conventions.add(createOScriptConvention());

		// Registers each finding and its options with this configuration through the inherited
		// addFindingDescriptor and addOption.
		for (NamingConventionDescriptor convention : conventions) {
			convention.exposeFindingsAndOptions();
		}
	}

	/**
	 * Utility method for creating the conventions. Fills a descriptor with the
	 * default rules defined in the given map.
	 */
	private NamingConventionDescriptor createConvention(ELanguage language, String languageName,
			EnumMap<ENamingConventionTokenClass, String> ruleMap) {
		NamingConventionDescriptor convention = new NamingConventionDescriptor(language, languageName);

		// EnumMap iterates keys in enum declaration order, so rules and their list indices follow
		// that order, not the order of the put calls.
		for (ENamingConventionTokenClass tokenClass : ruleMap.keySet()) {
			String regex = ruleMap.get(tokenClass);
			// Entries mapped to null are skipped and get no rule or option; token classes missing
			// from the map are treated the same way.
			if (regex != null) {
				convention.addRule(NamingConventionGroup.create(language, tokenClass), regex);
			}
		}

		return convention;
	}

	/** Create convention for GOSU. */
	private NamingConventionDescriptor createGosuConvention() {
		EnumMap<ENamingConventionTokenClass, String> ruleMap = new EnumMap<ENamingConventionTokenClass, String>(
				ENamingConventionTokenClass.class);
		ruleMap.put(ENamingConventionTokenClass.MODULES, ALL_LOWERCASE_AND_DOT);
		ruleMap.put(ENamingConventionTokenClass.TYPES, UPPERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.METHODS, LOWERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.METHOD_PARAMETERS, LOWERCASE_START);
		// Gosu attributes may begin with one underscore; the other Gosu rules match the Java ones.
		ruleMap.put(ENamingConventionTokenClass.ATTRIBUTES, OPTIONAL_UNDERSCORE + LOWERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.LOCAL_VARIABLES, LOWERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.CONSTANTS, ALL_UPPERCASE);
		return createConvention(ELanguage.GOSU, "Gosu", ruleMap);
	}

	/** Create convention for OScript. */
	private NamingConventionDescriptor createOScriptConvention() {
		EnumMap<ENamingConventionTokenClass, String> ruleMap = new EnumMap<ENamingConventionTokenClass, String>(
				ENamingConventionTokenClass.class);
		ruleMap.put(ENamingConventionTokenClass.MODULES, OSCRIPT_PACKAGE_NAME);
		ruleMap.put(ENamingConventionTokenClass.TYPES, OSCRIPT_TYPE_NAME);
		ruleMap.put(ENamingConventionTokenClass.METHODS, UPPERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.METHOD_PARAMETERS, LOWERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.ATTRIBUTES, LOWERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.LOCAL_VARIABLES, LOWERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.CONSTANTS, ALL_UPPERCASE);
		return createConvention(ELanguage.OSCRIPT, "OScript", ruleMap);
	}

	/** Create convention for Java. */
	private NamingConventionDescriptor createJavaConvention() {
		EnumMap<ENamingConventionTokenClass, String> ruleMap = new EnumMap<ENamingConventionTokenClass, String>(
				ENamingConventionTokenClass.class);
		ruleMap.put(ENamingConventionTokenClass.MODULES, ALL_LOWERCASE_AND_DOT);
		ruleMap.put(ENamingConventionTokenClass.TYPES, UPPERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.METHODS, LOWERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.METHOD_PARAMETERS, LOWERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.ATTRIBUTES, LOWERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.LOCAL_VARIABLES, LOWERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.CONSTANTS, ALL_UPPERCASE);
		return createConvention(ELanguage.JAVA, "Java", ruleMap);
	}

	/** Create convention for Matlab. */
	private NamingConventionDescriptor createMatlabConvention() {
		EnumMap<ENamingConventionTokenClass, String> ruleMap = new EnumMap<ENamingConventionTokenClass, String>(
				ENamingConventionTokenClass.class);
		// Matlab has rules only for types, methods and parameters; every other token class later
		// gets ALLOW_ALL as its block parameter.
		ruleMap.put(ENamingConventionTokenClass.TYPES, LOWERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.METHODS, LOWERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.METHOD_PARAMETERS, LOWERCASE_START);
		return createConvention(ELanguage.MATLAB, "Matlab", ruleMap);
	}

	/** Create convention for C++. */
	private NamingConventionDescriptor createCppConvention() {
		EnumMap<ENamingConventionTokenClass, String> ruleMap = new EnumMap<ENamingConventionTokenClass, String>(
				ENamingConventionTokenClass.class);
		ruleMap.put(ENamingConventionTokenClass.MODULES, CPP_NAMESPACE);
		ruleMap.put(ENamingConventionTokenClass.TYPES, UPPERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.METHODS, LOWERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.METHOD_PARAMETERS, LOWERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.ATTRIBUTES, LOWERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.GLOBAL_VARIABLES, LOWERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.LOCAL_VARIABLES, LOWERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.CONSTANTS, ALL_UPPERCASE);
		return createConvention(ELanguage.CPP, "C++", ruleMap);
	}

	/** Create convention for C#. */
	private NamingConventionDescriptor createCsConvention() {
		EnumMap<ENamingConventionTokenClass, String> ruleMap = new EnumMap<ENamingConventionTokenClass, String>(
				ENamingConventionTokenClass.class);
		ruleMap.put(ENamingConventionTokenClass.MODULES, CS_NAMESPACE);
		// The optional @ admits C# verbatim identifiers such as "@class" in every rule.
		ruleMap.put(ENamingConventionTokenClass.TYPES, OPTIONAL_AT + UPPERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.METHODS, OPTIONAL_AT + UPPERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.METHOD_PARAMETERS, OPTIONAL_AT + LOWERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.ATTRIBUTES, OPTIONAL_AT + UPPERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.LOCAL_VARIABLES, OPTIONAL_AT + LOWERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.CONSTANTS, OPTIONAL_AT + UPPERCASE_START);
		return createConvention(ELanguage.CS, "C#", ruleMap);
	}

	/** Create convention for JavaScript. */
	private NamingConventionDescriptor createJavaScriptConvention() {
		EnumMap<ENamingConventionTokenClass, String> ruleMap = new EnumMap<ENamingConventionTokenClass, String>(
				ENamingConventionTokenClass.class);
		ruleMap.put(ENamingConventionTokenClass.METHODS, LOWERCASE_START_AND_DOT);
		ruleMap.put(ENamingConventionTokenClass.METHOD_PARAMETERS, LOWERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.GLOBAL_VARIABLES, LOWERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.LOCAL_VARIABLES, LOWERCASE_START);
		return createConvention(ELanguage.JAVASCRIPT, "JavaScript", ruleMap);
	}

	/** Create convention for PHP. */
	private NamingConventionDescriptor createPhpConvention() {
		EnumMap<ENamingConventionTokenClass, String> ruleMap = new EnumMap<ENamingConventionTokenClass, String>(
				ENamingConventionTokenClass.class);
		ruleMap.put(ENamingConventionTokenClass.TYPES, UPPERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.METHODS, LOWERCASE_START);
		// PHP parameters and locals carry the leading dollar, so "$count" matches and "count" does
		// not.
		ruleMap.put(ENamingConventionTokenClass.METHOD_PARAMETERS, DOLLAR + LOWERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.LOCAL_VARIABLES, DOLLAR + LOWERCASE_START);
		ruleMap.put(ENamingConventionTokenClass.CONSTANTS, ALL_UPPERCASE);
		return createConvention(ELanguage.PHP, "PHP", ruleMap);
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// With every finding set to OFF, no trigger and no schema entries are created.
		boolean anyActive = false;
		for (NamingConventionDescriptor convention : conventions) {
			anyActive = anyActive || convention.isActive();
		}
		if (!anyActive) {
			return;
		}

		TriggerBuilder trigger = new TriggerBuilder(NamingConventionSynchronizer.class, ETriggerConcurrency.PARALLEL);
		// Once one finding is active, every convention, including inactive ones, contributes block
		// parameters and a schema entry.
		for (NamingConventionDescriptor convention : conventions) {
			convention.addBlockParameters(trigger);
			convention.configureFindingsSchema(proxy);
		}
		proxy.createTrigger(trigger);
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// getOrCreate lets repeated registration reuse the single "Naming" indicator.
		QualityIndicatorTemplate qualityIndicator = template.getOrCreateQualityIndicatorTemplate(QUALITY_INDICATOR_NAME);
		for (NamingConventionDescriptor convention : conventions) {
			// Languages outside the given set get neither an analysis group nor indicator
			// membership.
			if (languages.contains(convention.language)) {
				AnalysisGroupDescriptor group = convention.createGroup();
				template.registerAnalysisGroup(group);
				// C# conventions get an analysis group but are not added to the quality indicator
				if (convention.language == ELanguage.CS) {
					continue;
				}
				qualityIndicator.addGroup(group);
			}
		}
	}

	/** Naming convention descriptor. */
	private class NamingConventionDescriptor {

		/** The name to use in quality dashboards. */
		private final String name;

		/** The language of this convention. */
		private final ELanguage language;

		/** The finding descriptor. */
		private final FindingDescriptor finding;

		/** The check regex options. */
		private final Map<ENamingConventionTokenClass, NamingRegexOption> checkRegexOptions = new EnumMap<ENamingConventionTokenClass, NamingRegexOption>(
				ENamingConventionTokenClass.class);

		/** Constructor. */
		public NamingConventionDescriptor(ELanguage language, String name) {
			this.language = language;
			this.name = name;
			// The finding title, for example "Java naming conventions", is the same string
			// createGroup uses as the group name.
			finding = new FindingDescriptor(name + " naming conventions", EAnalysisTool.MELNEVO,
					EnumSet.of(language), EFindingEnablement.YELLOW,
					"Naming conventions ensure consistency in the naming and can aid code reading by supplying additional information on the type of identifier.");
		}

		/**
		 * Add a new rule.
		 *
		 * @param namingConventionGroup
		 *            the group of tokens affected by the rule.
		 * @param regex
		 *            The default regex used in the rule.
		 */
		public void addRule(NamingConventionGroup namingConventionGroup, String regex) {
			try {
				// Compiled only to validate; a bad default is a coding error, so it fails with
				// AssertionError rather than a configuration exception.
				Pattern.compile(regex);
			} catch (PatternSyntaxException e) {
				// this is an error on our side --> unchecked exception is OK
				throw new AssertionError("Default pattern should compile!", e);
			}

			// The index is the position the regex is about to take; as the list is shared by all
			// languages, indices are global across descriptors.
			int index = regexes.size();
			regexes.add(regex);

			// Keyed by token class, so each language holds at most one option per token class.
			checkRegexOptions.put(namingConventionGroup.tokenClass,
					new NamingRegexOption(namingConventionGroup.getUiStringPlural(), index));
		}

		/** Expose finding and options. */
		public void exposeFindingsAndOptions() {
			addFindingDescriptor(finding);
			for (NamingRegexOption option : checkRegexOptions.values()) {
				addOption(option);
			}
		}

		/** Whether this group should be active. */
		public boolean isActive() {
			// Any enablement other than OFF counts as active, including the default YELLOW.
			return finding.getEnablement() != EFindingEnablement.OFF;
		}

		/** Create the group. */
		public AnalysisGroupDescriptor createGroup() {
			AnalysisGroupDescriptor group = new AnalysisGroupDescriptor(name + " naming conventions",
					new ConfigurationItemBase[] { finding });
			// Walking all enum values keeps group options in enum order and skips token classes
			// with no rule.
			for (ENamingConventionTokenClass tokenClass : ENamingConventionTokenClass.values()) {
				NamingRegexOption option = checkRegexOptions.get(tokenClass);
				if (option != null) {
					group.add(option);
				}
			}
			return group;
		}

		/** Add block parameters. */
		public void addBlockParameters(TriggerBuilder trigger) {
			for (ENamingConventionTokenClass tokenClass : ENamingConventionTokenClass.values()) {
				NamingRegexOption option = checkRegexOptions.get(tokenClass);
				// ALLOW_ALL is sent for token classes without a rule, so each language passes one
				// parameter for every token class.
				String regex = ALLOW_ALL;
				if (option != null) {
					regex = option.getValue(NamingConventionConfiguration.this);
				}
				// The key uses the lowercase enum name, so ELanguage.JAVA becomes "java".
				trigger.addBlockParameter(language.name().toLowerCase(),
						NamingConventionGroup.getEntityNameForTokenClass(tokenClass), regex);
			}
		}

		/** Configure schema. */
		public void configureFindingsSchema(ProjectCreationProxy proxy) {
			// Unlike the block parameters, the schema entry uses the enum name unchanged.
			proxy.addFindingsSchemaEntry(QUALITY_INDICATOR_NAME, language.name(), finding);
		}

	}

	/**
	 * Parametrizable regex for naming conventions.
	 */
	private static class NamingRegexOption extends ConfigOptionDescriptorBase {

		/**
		 * The index of the value within the list of regexes in the parent
		 * configuration.
		 */
		@XStreamOmitField
		@JsonIgnore
		private final int index;

		/** Pseudo-field used only to check types. */
		@SuppressWarnings("unused")
		public static String STRING_FIELD = null;

		/** Constructor. */
		protected NamingRegexOption(String name, int index) {
			// The display name and description are built from the group's plural UI string; the
			// reflected STRING_FIELD supplies the String value type.
			super("Regex for " + name, "The regular expression used to check the names of " + name + ".", null,
					EConfigVisibility.DEFAULT, false, false, getStringField());
			this.index = index;
		}

		/** Returns STRING_FIELD instance. */
		private static Field getStringField() {
			try {
				// getField finds only public fields, so STRING_FIELD must stay public and static
				// for this lookup to succeed.
				return NamingRegexOption.class.getField("STRING_FIELD");
			} catch (NoSuchFieldException | SecurityException e) {
				// this should never happen as we can catch it by testing the code once
				throw new AssertionError("Should not be possible!", e);
			}
		}

		/** Typed getter. */
		public String getValue(NamingConventionConfiguration configuration) {
			// Reads from the passed configuration rather than getConfiguration; the index is only
			// meaningful for a list filled in the same order.
			return configuration.regexes.get(index);
		}

		/** {@inheritDoc} */
		@Override
		protected Object parseValue(String regex) throws ProjectConfigurationException {
			try {
				// User-entered regexes are validated here and rejected as a
				// ProjectConfigurationException carrying the syntax message, unlike defaults in
				// addRule.
				Pattern.compile(regex);
				return regex;
			} catch (PatternSyntaxException e) {
				throw new ProjectConfigurationException(
						"Invalid regular expression '" + regex + "': " + e.getMessage());
			}
		}

		/** {@inheritDoc} */
		@Override
		public Object retrieveValue() {
			// The owning configuration must be a NamingConventionConfiguration, since the value
			// lives in its regexes list, not in the option.
			CCSMAssert.isInstanceOf(getConfiguration(), NamingConventionConfiguration.class);
			return ((NamingConventionConfiguration) getConfiguration()).regexes.get(index);
		}

		/** {@inheritDoc} */
		@Override
		protected void storeValue(Object value) throws AssertionError {
			// The value must be a String; set replaces it in place, so the list size and every
			// other option's index stay unchanged.
			CCSMAssert.isInstanceOf(getConfiguration(), NamingConventionConfiguration.class);
			CCSMAssert.isInstanceOf(value, String.class);

			((NamingConventionConfiguration) getConfiguration()).regexes.set(index, (String) value);
		}

	}
}
