/*
 * Builds the project setup for the dataflow analysis, which reports null pointer dereferences and
 * unused variables. The constructor exposes the public option fields and sorts them, with two
 * finding descriptors, into two analysis groups. registerQualityIndicators adds the assert options
 * for the project's languages and files both groups under "Code Anomalies". configureProject adds
 * schema entries for the findings that are not OFF. It then creates one parallel trigger for
 * DataFlowFindingsSynchronizer, whose block parameters carry token transformations, option values
 * and a disable flag for each switched-off analysis.
 */
package com.melnevo.index.configuration;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.dataflow.DataFlowFindingsSynchronizer;
import com.melnevo.index.dataflow.EDataflowAnalysis;

import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Configuration class for the {@link DataFlowFindingsSynchronizer}.
 */
public class DataflowAnalysisConfiguration extends AnalysisConfigurationBase {

	/**
	 * Every finding made by createFinding is bound to these three languages, and
	 * registerQualityIndicators registers nothing for a project that uses none of them.
	 */
	private static final EnumSet<ELanguage> ENABLED_LANGUAGES = EnumSet.of(ELanguage.CS, ELanguage.JAVA, ELanguage.CPP);

	/**
	 * Trigger parameter names used to switch an analysis off;
	 * disableAnalysisIfAllFindingsAreDisabled looks them up, so each analysis passed there needs
	 * an entry here.
	 */
	private static final Map<EDataflowAnalysis, String> ENABLEMENT_PARAMETERS = new HashMap<>();

	static {
		ENABLEMENT_PARAMETERS.put(EDataflowAnalysis.DEAD_STORE, "enable-dead-store.processor");
		ENABLEMENT_PARAMETERS.put(EDataflowAnalysis.NULL_POINTER, "enable-null-pointer.processor");
	}

	/**
	 * Sent to the trigger as the string "true" or "false" under the config block in
	 * configureTrigger.
	 */
	@ConfigExposed(name = "Only analyze parameters of static and private methods", description = "If this is enabled, unused parameters are only reported for private and static methods. "
			+ "Disable this only if the system consistently uses Java's @Override or the C# `override` keyword. "
			+ "Without such consistency, the analysis will produce too many false positives.", visibility = EConfigVisibility.ADVANCED)
	public boolean reportUnusedStaticAndPrivateMethodParameters = true;

	/**
	 * The whole list is passed to the trivialValues block of the trigger; empty by default, so
	 * every trivial assignment still counts as a dead store.
	 */
	@ConfigExposed(name = "Ignore assignments of trivial values", description = "If a variable is not read after a value specified here gets assigned, it will not be reported as dead store.\n"
			+ "Possible values are for example:\n" + "\t- Integer:\t0\n" + "\t- String:\t\"\", String.Empty, string.Empty\n"
			+ "\t- Any:\t\tnull.\n" + "Values should be entered as a comma-separated list.\n" + "For example:\t"
			+ " String.Empty,\"\",null,0.", visibility = EConfigVisibility.ADVANCED)
	public List<String> trivialValues = new ArrayList<>();

	/**
	 * Each name yields twenty transformations in addTransformationParameters: four C# ones through
	 * the C# delegation and sixteen Java ones. Arrays.asList gives a fixed-size list.
	 */
	@ConfigExposed(name = "Custom assert methods", description = "The names of methods that provide assertTrue-like functionality. Separated by a comma. Works only for C# and Java.", visibility = EConfigVisibility.EXPERT)
	public List<String> customAsserts = Arrays.asList("assert");

	/**
	 * Parsed by addUserDefinedTransformations, which splits on "##" and then on "#"; the empty
	 * default adds no transformation.
	 */
	@ConfigExposed(name = "Token stream transformations", description = "Transformations that are applied to the token stream before parsing. This option can be used to handle, "
			+ "e.g. custom null-checks or assert methods. Transformations are separated by \'##\'. "
			+ "Each transformation must be of the form \'<language>#<search pattern>#<replacement pattern>\'. "
			+ "Patterns may contain variables that start with \'$\'. The tokens matched to that variable in the search "
			+ "will be included in the appropriate places of the replacement pattern. "
			+ "Example: CS#assertNotNull($a)#if($a == null){return;} . This currently works only for Java, and C#.", visibility = EConfigVisibility.EXPERT)
	public String transformations = "";

	/**
	 * Passed as "identifier" values of the identifierBasedFilter trigger block.
	 */
	@ConfigExposed(name = "Identifier-based null pointer finding filters", description = "The names of identifiers that should cause all null pointer problems "
			+ "to be filtered out for a method. Separated by a comma.", visibility = EConfigVisibility.EXPERT)
	public List<String> identifierBasedFilters = CollectionUtils.emptyList();

	/**
	 * Only offered in the null pointer group when the project includes Java; when true it adds
	 * sixteen Java transformations for the four JUnit assert forms.
	 */
	@ConfigExposed(name = "Java: JUnit asserts", description = "Enables support for JUnit assert statements.", visibility = EConfigVisibility.DEFAULT)
	public boolean usingJUnitAsserts = false;

	/**
	 * Only offered when the project includes C#; when true it adds thirty-two C# transformations,
	 * covering both the Is-prefixed and the unprefixed assert names.
	 */
	@ConfigExposed(name = "C#: NUnit/xUnit.NET/MSTest asserts", description = "Enables support for NUnit, xUnit.NET and MSTest assert statements.", visibility = EConfigVisibility.DEFAULT)
	public boolean usingCSAsserts = false;

	/** Groups for quality indicators. */
	private final AnalysisGroupDescriptor unusedVariablesGroup = new AnalysisGroupDescriptor(
			"Unused variable or parameter");
	/**
	 * Filled in the constructor and extended in registerQualityIndicators with the
	 * language-specific assert options.
	 */
	private final AnalysisGroupDescriptor nullPointerGroup = new AnalysisGroupDescriptor("Null pointer dereference");

	/** Findings for quality indicators. */
	private final FindingDescriptor unusedVariablesFinding = createFinding("Unused variable or parameter",
			"There are three possible reasons for this finding: \n"
					+ "* A variable/parameter was declared but never used anywhere within its scope,\n"
					+ "* A value was written to a variable, which was then never used before the end of its scope, \n"
					+ "* A value was written to a variable but is then overwritten along all possible paths through the "
					+ "program before its next read. \n"
					+ "This often happens when an initial value is assigned to a variable, which is then overwritten in "
					+ "all branches of an if or switch statement. Instead, in many languages it is possible to assign no "
					+ "value to the variable and use the compiler's capabilities to check that the variable is assigned a "
					+ "value on all paths.",
			EFindingEnablement.YELLOW);
	/**
	 * Default enablement is RED, while the unused variable finding defaults to YELLOW; setting
	 * either to OFF removes its schema entry and disables its analysis in the trigger.
	 */
	private final FindingDescriptor nullPointerFinding = createFinding("Null pointer dereference",
			"The variable that is de-referenced in this statement may contain a null value. This may lead to "
					+ "an exception being thrown at runtime. There are two reasons for this finding: \n"
					+ "* The variable has explicitly been assigned a null value at some point before this "
					+ "statement and is now being de-referenced, \n"
					+ "* The variable is checked for a null value at some point in the program, but not before the "
					+ "dereference in this statement. \n" + "In the second case, the previous or later null-check leads us"
					+ " to believe that the variable may also contain a null value at this point. It may also be the case"
					+ " that the other null-check is simply useless.",
			EFindingEnablement.RED);

	/** Creates a finding with the given properties. */
	public static FindingDescriptor createFinding(String name, String description, EFindingEnablement enablement) {
		// Only name, description and enablement vary; tool and languages are the same for all
		// findings of this configuration.
		return new FindingDescriptor(name, EAnalysisTool.MELNEVO, ENABLED_LANGUAGES, enablement, description);
	}

	/** Creates the descriptor. */
	public DataflowAnalysisConfiguration() {
		// Runs before the getOptionForField calls below; their string arguments name fields of
		// this class, so renaming a field means updating them.
		autoExpose();

		nullPointerGroup.add(nullPointerFinding);
		nullPointerGroup.add(getOptionForField("identifierBasedFilters"));
		nullPointerGroup.add(getOptionForField("customAsserts"));
		nullPointerGroup.add(getOptionForField("transformations"));

		unusedVariablesGroup.add(unusedVariablesFinding);
		unusedVariablesGroup.add(getOptionForField("reportUnusedStaticAndPrivateMethodParameters"));
		unusedVariablesGroup.add(getOptionForField("trivialValues"));
	}

	/**
	 * Does nothing when both findings are OFF; otherwise the trigger gets all options plus a
	 * disable flag for each analysis whose finding is OFF.
	 */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		if (areAllDisabled(nullPointerFinding, unusedVariablesFinding)) {
			// none of the analyses are enabled, so there is no need to add a processor
			return;
		}

		// Schema entries go under the "Dataflow" category and are added only for findings that are
		// not OFF.
		if (!areAllDisabled(nullPointerFinding)) {
			proxy.addFindingsSchemaEntry("Dataflow", nullPointerFinding.getName(), nullPointerFinding);
		}
		if (!areAllDisabled(unusedVariablesFinding)) {
			proxy.addFindingsSchemaEntry("Dataflow", unusedVariablesFinding.getName(), unusedVariablesFinding);
		}

		// The trigger carries every option even when one analysis is disabled; the flags added
		// next switch that analysis off.
		TriggerBuilder triggerBuilder = configureTrigger();

		// Example: null pointer OFF and unused variables YELLOW adds
		// "enable-null-pointer.processor" = false, and the dead store analysis keeps running.
		disableAnalysisIfAllFindingsAreDisabled(triggerBuilder, EDataflowAnalysis.NULL_POINTER, nullPointerFinding);
		disableAnalysisIfAllFindingsAreDisabled(triggerBuilder, EDataflowAnalysis.DEAD_STORE, unusedVariablesFinding);

		proxy.createTrigger(triggerBuilder);
	}

	/**
	 * Adds a transformation for xUnit assertion patterns to the trigger builder. This adds transformations with and
	 * without message and with and without the "Assert." prefix.
	 */
	private static void addXUnitAssertTransformation(TriggerBuilder triggerBuilder, String pattern,
			String patternWithMessage, String ifCondition) {
		// Java variant: delegates with the language fixed to JAVA.
		addXUnitAssertTransformation(triggerBuilder, ELanguage.JAVA.name(), pattern, patternWithMessage, ifCondition);
	}

	/** Adds the xUnit assertion transformations for the given language. */
	private static void addXUnitAssertTransformation(TriggerBuilder triggerBuilder, String language, String pattern,
			String patternWithMessage, String ifCondition) {
		// The replacement returns early when the assertion would fail, so later code is analysed
		// as if the assertion held. Example: pattern "assertNotNull($a)" with condition "$a ==
		// null" rewrites assertNotNull(x) to if (x == null) {return;}. Each call adds four
		// transformations: with and without the "Assert." prefix, each with and without a message
		// argument.
		String replacement = "if (" + ifCondition + ") {return;}";
		addTransformationToTrigger(triggerBuilder, language, "Assert." + patternWithMessage, replacement);
		addTransformationToTrigger(triggerBuilder, language, patternWithMessage, replacement);
		addTransformationToTrigger(triggerBuilder, language, "Assert." + pattern, replacement);
		addTransformationToTrigger(triggerBuilder, language, pattern, replacement);
	}

	/**
	 * Adds the transformation parameters to the trigger builder.
	 */
	@VisibleForTesting
	/* package */ void addTransformationParameters(TriggerBuilder triggerBuilder)
			throws ProjectConfigurationException {
		// With the default name "assert", C# gets "assert($a)" mapped to if (!($a)) { return; },
		// and Java gets "assert($a)" and "assert($a, $b)" both with and without the "Assert."
		// prefix.
		for (String assertName : customAsserts) {
			addTransformationToTrigger(triggerBuilder, ELanguage.CS.name(), assertName + "($a)",
					"if (!($a)) { return; }");
			addXUnitAssertTransformation(triggerBuilder, assertName + "($a)", assertName + "($a, $b)", "!($a)");
		}

		if (usingJUnitAsserts) {
			// For JUnit the message comes first, as in "($b, $a)", so $a still binds the checked
			// value.
			addXUnitAssertTransformation(triggerBuilder, "assertNotNull($a)", "assertNotNull($b, $a)", "$a == null");
			addXUnitAssertTransformation(triggerBuilder, "assertNull($a)", "assertNull($b, $a)", "$a != null");
			addXUnitAssertTransformation(triggerBuilder, "assertTrue($a)", "assertTrue($b, $a)", "!($a)");
			addXUnitAssertTransformation(triggerBuilder, "assertFalse($a)", "assertFalse($b, $a)", "$a");
		}

		if (usingCSAsserts) {
			// For the C# frameworks the message comes last, as in "($a, $b)".
			addXUnitAssertTransformation(triggerBuilder, ELanguage.CS.name(), "IsNotNull($a)", "IsNotNull($a, $b)", "$a == null");
			addXUnitAssertTransformation(triggerBuilder, ELanguage.CS.name(), "IsNull($a)", "IsNull($a, $b)", "$a != null");
			addXUnitAssertTransformation(triggerBuilder, ELanguage.CS.name(), "IsTrue($a)", "IsTrue($a, $b)", "!($a)");
			addXUnitAssertTransformation(triggerBuilder, ELanguage.CS.name(), "IsFalse($a)", "IsFalse($a, $b)", "$a");

			addXUnitAssertTransformation(triggerBuilder, ELanguage.CS.name(), "NotNull($a)", "NotNull($a, $b)", "$a == null");
			addXUnitAssertTransformation(triggerBuilder, ELanguage.CS.name(), "Null($a)", "Null($a, $b)", "$a != null");
			addXUnitAssertTransformation(triggerBuilder, ELanguage.CS.name(), "True($a)", "True($a, $b)", "!($a)");
			addXUnitAssertTransformation(triggerBuilder, ELanguage.CS.name(), "False($a)", "False($a, $b)", "$a");
		}

		// User-defined transformations are added after all built-in ones.
		addUserDefinedTransformations(transformations, triggerBuilder);
	}

	/**
	 * Parses all transformations in userDefinedTransformations and adds them to the triggerBuilder.
	 */
	private static void addUserDefinedTransformations(String userDefinedTransformations,
			TriggerBuilder triggerBuilder) throws ProjectConfigurationException {
		// An empty string adds no transformation.
		if (StringUtils.isEmpty(userDefinedTransformations)) {
			return;
		}

		// Example: "CS#foo($a)#if($a == null){return;}##JAVA#bar($a)#baz($a)" gives two
		// transformations. "CS#foo($a)#" gives only two parts, because split drops trailing empty
		// strings, and so throws. A pattern that contains '#' also throws.
		for (String transformation : userDefinedTransformations.split("##")) {
			String[] parts = transformation.split("#");
			if (parts.length != 3) {
				throw new ProjectConfigurationException("Malformed token transformation: " + transformation
						+ "\nEach token transformation must have exactly 3 parts separated by #");
			}
			// The language part is passed on as written and is not checked against ELanguage.
			addTransformationToTrigger(triggerBuilder, parts[0], parts[1], parts[2]);
		}
	}

	/** Adds a single transformation to the trigger builder. */
	private static void addTransformationToTrigger(TriggerBuilder triggerBuilder, String language, String searchPattern,
			String replacementPattern) {
		// Each transformation is added as three consecutive entries of the "transformation" block,
		// in the order language, search pattern, replacement.
		triggerBuilder.addBlockParameter("transformation", "language", language);
		triggerBuilder.addBlockParameter("transformation", "searchPattern", searchPattern);
		triggerBuilder.addBlockParameter("transformation", "replacementPattern", replacementPattern);
	}

	/**
	 * Builds the trigger for DataFlowFindingsSynchronizer with parallel concurrency.
	 * Transformations are added first, then the three option values.
	 */
	private TriggerBuilder configureTrigger() throws ProjectConfigurationException {
		TriggerBuilder triggerBuilder = new TriggerBuilder(DataFlowFindingsSynchronizer.class,
				ETriggerConcurrency.PARALLEL);

		addTransformationParameters(triggerBuilder);
		triggerBuilder.addBlockParameter("config", "reportUnusedStaticAndPrivateMethodParameters",
				Boolean.toString(reportUnusedStaticAndPrivateMethodParameters));
		triggerBuilder.addBlockParameters("trivialValues", "trivialValues", trivialValues);
		triggerBuilder.addBlockParameters("identifierBasedFilter", "identifier", identifierBasedFilters);
		return triggerBuilder;
	}

	/**
	 * Disables the given analysis in the trigger, if all corresponding findings are disabled.
	 */
	private static void disableAnalysisIfAllFindingsAreDisabled(TriggerBuilder triggerBuilder,
			EDataflowAnalysis analysis, FindingDescriptor... descriptors) {
		// Adds the disable flag only if every given descriptor is OFF; analyses are never switched
		// on explicitly here.
		if (areAllDisabled(descriptors)) {
			triggerBuilder.addBlockParameter(ENABLEMENT_PARAMETERS.get(analysis), "false");
		}
	}

	/** Returns whether all findings given are disabled. */
	private static boolean areAllDisabled(FindingDescriptor... descriptors) {
		// Returns true for an empty argument list. Returns false as soon as any descriptor is not
		// OFF: for example, RED and OFF gives false, and OFF and OFF gives true.
		for (FindingDescriptor descriptor : descriptors) {
			if (descriptor.getEnablement() != EFindingEnablement.OFF) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// Registers nothing if the project's languages share none with ENABLED_LANGUAGES.
		if (CollectionUtils.intersectionSet(languages, ENABLED_LANGUAGES).isEmpty()) {
			return;
		}

		// The assert options are added only for the languages the project uses, so a Java-only
		// project never sees the C# assert option.
		if (languages.contains(ELanguage.JAVA)) {
			nullPointerGroup.add(getOptionForField("usingJUnitAsserts"));
		}
		if (languages.contains(ELanguage.CS)) {
			nullPointerGroup.add(getOptionForField("usingCSAsserts"));
		}

		registerFindingGroup(template, unusedVariablesGroup);
		registerFindingGroup(template, nullPointerGroup);
	}

	/** Registers the findings groups with code anomalies quality indicator. */
	private static void registerFindingGroup(ConfigurationTemplate template, AnalysisGroupDescriptor groupDescriptor) {
		// Registers the group itself, then adds it to the "Code Anomalies" quality indicator,
		// which getOrCreateQualityIndicatorTemplate creates if it does not exist yet.
		template.registerAnalysisGroup(groupDescriptor);
		template.getOrCreateQualityIndicatorTemplate("Code Anomalies").addGroup(groupDescriptor);
	}
}
