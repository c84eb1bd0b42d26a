/*
 * Configures taint propagation analysis for ABAP projects, gated by a license check in the
 * constructor, in registerQualityIndicators and in configureProject. The constructor builds one
 * finding descriptor per sink type plus one for failed graph generation, puts them into two
 * analysis groups and, when licensed, adds the six exposed options to the propagation group.
 * processConfigurationOptions turns the four boolean options into the configurationOptions set.
 * configureProject reruns it before createTriggers, which filters that set per runner and passes
 * it, the sanitizer patterns and the path limit as block parameters. Indexes and triggers are
 * created only if at least one finding descriptor is not OFF.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.dataflow.taintpropagation.MethodTaintGraphBarrierIndex;
import com.melnevo.index.dataflow.taintpropagation.MethodTaintGraphGenerationAnalysisRunner;
import com.melnevo.index.dataflow.taintpropagation.TaintAnalysisRunner;
import com.melnevo.index.dataflow.taintpropagation.methodindex.EnrichedMethodTaintGraphIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodCallIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodCallIndexSynchronizer;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodIndexSynchronizer;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodTaintGraphIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.ETaintSinkType;

import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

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
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Create taint propagation analyses
 */
public class TaintAnalysisConfiguration extends AnalysisConfigurationBase {

	/**
	 * Only ABAP; used for every finding descriptor and as the language filter in
	 * registerQualityIndicators.
	 */
	private static final EnumSet<ELanguage> SUPPORTED_LANGUAGES = EnumSet.of(ELanguage.ABAP);
	/**
	 * Holds the per-sink-type descriptors and, when licensed at construction, the six exposed
	 * options.
	 */
	private final AnalysisGroupDescriptor taintAnalysisGroup = new AnalysisGroupDescriptor("Taint Propagation");
	/**
	 * Holds only the descriptor for failed graph generation.
	 */
	private final AnalysisGroupDescriptor taintGraphGenerationGroup = new AnalysisGroupDescriptor(
			"Taint Graph Generation");
	/**
	 * Holds every descriptor built in the constructor, one per sink type plus the graph generation
	 * one; configureProject filters it by enablement.
	 */
	private final List<FindingDescriptor> taintFindingDescriptors = new ArrayList<>();

	/** Analysis options: */

	@ConfigExposed(name = "Support sideeffects on unused fields", visibility = EConfigVisibility.EXPERIMENTAL,
			description = "If this option is disabled, the analysis will track field changes done by called methods "
					+ "only if\tthe respective field is\treferenced in the current method.")
	private boolean supportSideeffectsOnUnusedFields = false;

	@ConfigExposed(name = "Store partial graph on abort", visibility = EConfigVisibility.EXPERIMENTAL,
			description = "If this option is enabled, we will store a (partial) method taint graph even if the "
					+ "generation is aborted (e.g., due to timeout).")
	private boolean storePartialGraphOnAbort = false;

	@ConfigExposed(name = "Assume that unknown methods clear taints", visibility = EConfigVisibility.EXPERIMENTAL,
			description = "Assume that methods for which we don't have implementations "
					+ "do not propagate taints.")
	private boolean assumeUnknownMethodsClearTaints = false;

	/**
	 * Defaults to true, so with all other options unchanged configurationOptions holds just the
	 * option that matches this field.
	 */
	@ConfigExposed(name = "Ignore calls to SAP library methods", visibility = EConfigVisibility.EXPERIMENTAL,
			description = "Assume that calls to SAP library methods don't propagate taints and that we never have "
					+ "their implementation.")
	private boolean ignoreCallsToSapLibrary = true;

	/** Specific options */
	@ConfigExposed(name = "Sanitizer functions", visibility = EConfigVisibility.EXPERT,
			description = "List of ant patterns describing sanitizer function names (functions that clear tainted"
					+ " input variables).  Each line contains a pattern. If a line starts with a sink-type name and a"
					+ " colon, the sanitizer only applies to this sink type (e.g, \"SQL_INJECTION: escapeSQL\").")
	public List<String> sanitizerPatterns = Arrays.asList(
			"FILENAME: FILE_GET_NAME",
			"FILENAME: file_get_name_and_validate",
			"FILENAME: FILE_GET_NAME_AND_LOGICAL_PATH",
			"FILENAME: FILE_VALIDATE_NAME");

	/**
	 * Not part of configurationOptions. It reaches TaintAnalysisRunner only as the
	 * path-limit.value block parameter, e.g. the default 5 as "5".
	 */
	@ConfigExposed(name = "Max. number of paths between statements", visibility = EConfigVisibility.EXPERIMENTAL,
			description = "Config parameter for the maximum number of paths considered between two statements.")
	private int maxPathsBetweenStatements = 5;

	/**
	 * The set is cleared and rebuilt by processConfigurationOptions, which runs in both the
	 * constructor and configureProject, so it reflects the current option values.
	 */
	public final EnumSet<ETaintAnalysisOptions> configurationOptions = EnumSet.noneOf(ETaintAnalysisOptions.class);

	/**
	 * Constructor
	 */
	public TaintAnalysisConfiguration() {
		autoExpose();

		// Each sink type gets a RED descriptor named by getFindingGroupName. That descriptor is
		// recorded in the list, in the propagation group and through addFindingDescriptor.
		for (ETaintSinkType sinkType : ETaintSinkType.values()) {
			FindingDescriptor descriptor = new FindingDescriptor(getFindingGroupName(sinkType),
					EAnalysisTool.MELNEVO,
					SUPPORTED_LANGUAGES, EFindingEnablement.RED, sinkType.getFindingDescription());
			taintFindingDescriptors.add(descriptor);
			taintAnalysisGroup.add(descriptor);
			addFindingDescriptor(descriptor);
		}

		// The graph generation descriptor is YELLOW and kept in its own group. It is also in
		// taintFindingDescriptors, so it alone being enabled keeps configureProject from returning
		// early.
		FindingDescriptor descriptor = new FindingDescriptor("Taint Graph Generation", EAnalysisTool.MELNEVO,
				SUPPORTED_LANGUAGES,
				EFindingEnablement.YELLOW, "Taint Graph could not be generated.");
		taintFindingDescriptors.add(descriptor);
		taintGraphGenerationGroup.add(descriptor);
		addFindingDescriptor(descriptor);

		// The license is read only here for the options. An instance built without the license
		// keeps a propagation group without these options, since nothing else adds them.
		if (LicenseManager.getInstance().isTaintAnalysisLicensed()) {
			taintAnalysisGroup.add(getOptionForField("supportSideeffectsOnUnusedFields"));
			taintAnalysisGroup.add(getOptionForField("storePartialGraphOnAbort"));
			taintAnalysisGroup.add(getOptionForField("assumeUnknownMethodsClearTaints"));
			taintAnalysisGroup.add(getOptionForField("ignoreCallsToSapLibrary"));
			taintAnalysisGroup.add(getOptionForField("sanitizerPatterns"));
			taintAnalysisGroup.add(getOptionForField("maxPathsBetweenStatements"));
		}

		// Builds the initial option set from the field defaults.
		processConfigurationOptions();
	}

	/**
	 * Returns the group name for the description of the given {@link ETaintSinkType}
	 */
	public static String getFindingGroupName(ETaintSinkType sinkType) {
		// For a sink type whose toString() returns "X", this yields "Taint Propagation - X".
		return "Taint Propagation - " + sinkType.toString();
	}

	/**
	 * Extract configuration options from the configuration item fields
	 */
	private void processConfigurationOptions() {
		configurationOptions.clear();
		// Only the four boolean fields map to options; sanitizer patterns and the path limit
		// travel as separate block parameters.
		if (supportSideeffectsOnUnusedFields) {
			configurationOptions.add(ETaintAnalysisOptions.SUPPORT_SIDEEFFECTS_ON_UNUSED_FIELDS);
		}

		if (storePartialGraphOnAbort) {
			configurationOptions.add(ETaintAnalysisOptions.STORE_PARTIAL_GRAPH_ON_ABORT);
		}

		if (assumeUnknownMethodsClearTaints) {
			configurationOptions.add(ETaintAnalysisOptions.ASSUME_UNKNOWN_METHODS_CLEAR_TAINTS);
		}

		if (ignoreCallsToSapLibrary) {
			configurationOptions.add(ETaintAnalysisOptions.IGNORE_CALLS_TO_SAP_LIBRARY);
		}
	}

	/**
	 * Registers the group of taint analyses with the indicator hierarchy
	 */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {

		// Both checks must pass; an unlicensed instance or a project without ABAP registers
		// neither group.
		if (!LicenseManager.getInstance().isTaintAnalysisLicensed()) {
			return;
		}

		// A language set that holds ABAP among others passes; any set without ABAP gives an empty
		// intersection and returns.
		if (CollectionUtils.intersectionSet(languages, SUPPORTED_LANGUAGES).isEmpty()) {
			return;
		}

		template.registerAnalysisGroup(taintAnalysisGroup);
		template.registerAnalysisGroup(taintGraphGenerationGroup);
	}

	/**
	 * Instantiates the {@link TaintAnalysisRunner}s with their indices and
	 * dependencies
	 */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		if (!LicenseManager.getInstance().isTaintAnalysisLicensed()) {
			return;
		}
		// The descriptors are collected into a set, so schema entries are added in the set's
		// iteration order rather than in constructor order.
		Set<FindingDescriptor> enabledDescriptors = taintFindingDescriptors.stream()
				.filter(descriptor -> descriptor.getEnablement() != EFindingEnablement.OFF)
				.collect(Collectors.toSet());
		// With every descriptor OFF, no schema entries, indexes or triggers are created, even when
		// licensed.
		if (enabledDescriptors.isEmpty()) {
			return;
		}
		for (FindingDescriptor descriptor : enabledDescriptors) {
			// Each enabled descriptor gets its own entry in the Dataflow group, named after the
			// descriptor.
			proxy.addFindingsSchemaEntry("Dataflow", descriptor.getName(), descriptor);
		}

		// Runs again so that option values changed since construction are picked up. Options that
		// were cleared are removed from the set.
		processConfigurationOptions();

		// createTriggers relies on the option set refreshed just above, so that refresh must stay
		// before this point.
		createIndices(proxy);
		createTriggers(proxy);
	}

	private static void createIndices(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(MethodIndex.class);
		// The same index class is created twice under different names, giving separate instances
		// named method-calls and inverse-method-calls.
		proxy.createProjectIndex(MethodCallIndex.class, "method-calls");
		proxy.createProjectIndex(MethodCallIndex.class, "inverse-method-calls");
		proxy.createProjectIndex(MethodTaintGraphIndex.class);
		proxy.createProjectIndex(EnrichedMethodTaintGraphIndex.class);
		proxy.createProjectIndex(MethodTaintGraphBarrierIndex.class);
	}

	private void createTriggers(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Both index synchronizers are registered before the two runners.
		proxy.createTrigger(new TriggerBuilder(MethodIndexSynchronizer.class, ETriggerConcurrency.PARALLEL));
		proxy.createTrigger(
				new TriggerBuilder(MethodCallIndexSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));

		TriggerBuilder taintGraphSynchronizerTriggerBuilder = new TriggerBuilder(
				MethodTaintGraphGenerationAnalysisRunner.class,
				ETriggerConcurrency.PARALLEL);
		// Each runner receives, as strings, only the options that filterOptionsFor keeps for its
		// class.
		taintGraphSynchronizerTriggerBuilder.addBlockParameters("taint-analysis-option.values",
				CollectionUtils.toStringSet(ETaintAnalysisOptions
						.filterOptionsFor(MethodTaintGraphGenerationAnalysisRunner.class, configurationOptions)));
		proxy.createTrigger(taintGraphSynchronizerTriggerBuilder);

		TriggerBuilder taintFindingsSynchronizerTriggerBuilder = new TriggerBuilder(
				TaintAnalysisRunner.class,
				ETriggerConcurrency.PARALLEL);
		// Only the findings runner merges input deltas; the graph generation runner does not.
		taintFindingsSynchronizerTriggerBuilder.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS,
				Boolean.toString(true));
		taintFindingsSynchronizerTriggerBuilder.addBlockParameters("taint-analysis-option.values",
				CollectionUtils.toStringSet(ETaintAnalysisOptions
						.filterOptionsFor(TaintAnalysisRunner.class, configurationOptions)));
		// Each pattern is added as its own value, e.g. the four defaults make four
		// sanitizer-patterns.values entries; an empty list adds none.
		for (String pattern : sanitizerPatterns) {
			taintFindingsSynchronizerTriggerBuilder.addBlockParameter("sanitizer-patterns.values", pattern);
		}
		taintFindingsSynchronizerTriggerBuilder.addBlockParameter("path-limit.value",
				String.valueOf(maxPathsBetweenStatements));
		proxy.createTrigger(taintFindingsSynchronizerTriggerBuilder);
	}

	/**
	 * Returns the configured path limit, the same value passed to the findings runner.
	 */
	public int getMaxPathsBetweenStatements() {
		return maxPathsBetweenStatements;
	}

}
