/*
 * Builds the configuration for the Simulink analysis: the constructor registers metric and finding
 * descriptors from the two class arrays, and configureProject later turns the enabled ones into a
 * trigger for SimulinkAnalysisRunner. Eight NumericThresholds fields are exposed as options and
 * linked to finding classes by simple name in getThresholdsConfigurationForAnalysis. That lookup
 * serves two moments: descriptor creation, where it adds threshold property descriptions, and
 * project configuration, where it feeds a serialized thresholds map. findingAnalyses is filled in
 * the constructor, so configureProject relies on the instance being fully constructed.
 */
package com.melnevo.index.simulink.analysis;

import com.melnevo.index.simulink.analysis.finding.LibraryLinkCountFinding;
import com.melnevo.index.simulink.analysis.finding.LoopCountFinding;
import com.melnevo.index.simulink.analysis.finding.MatlabFunctionCountFinding;
import com.melnevo.index.simulink.analysis.finding.MaximumBlocksInSubsystemFinding;
import com.melnevo.index.simulink.analysis.finding.NestingDepthFinding;
import com.melnevo.index.simulink.analysis.finding.SFunctionCountFinding;
import com.melnevo.index.simulink.analysis.finding.SingleChildStateFinding;
import com.melnevo.index.simulink.analysis.finding.StateflowChartCountFinding;
import com.melnevo.index.simulink.analysis.finding.SubsystemCountFinding;
import com.melnevo.index.simulink.analysis.finding.ThresholdFindingAnalysisBase;
import com.melnevo.index.simulink.analysis.finding.UnconnectedLineFinding;
import com.melnevo.index.simulink.analysis.finding.UnconnectedPortFinding;
import com.melnevo.index.simulink.analysis.metric.BlockCountMetric;
import com.melnevo.index.simulink.analysis.metric.LibraryLinkCountMetric;
import com.melnevo.index.simulink.analysis.metric.LoopCountMetric;
import com.melnevo.index.simulink.analysis.metric.MatlabFunctionCountMetric;
import com.melnevo.index.simulink.analysis.metric.MaximumBlocksInSubsystemMetric;
import com.melnevo.index.simulink.analysis.metric.NestingDepthMetric;
import com.melnevo.index.simulink.analysis.metric.SFunctionCountMetric;
import com.melnevo.index.simulink.analysis.metric.StateCountMetric;
import com.melnevo.index.simulink.analysis.metric.StateflowChartCountMetric;
import com.melnevo.index.simulink.analysis.metric.SubsystemCountMetric;

import eu.cqse.check.framework.core.EFindingEnablement;

import java.util.Base64;
import java.util.HashMap;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.NumericThresholds;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Passes analysis and metric calculation configuration parameters, mapped directly to the Melnevo configuration
 * options, into the Simulink analysis.
 */
public class SimulinkAnalysisConfiguration extends SimulinkAnalysisConfigurationBase {
	/**
	 * The base class's addFindingsToAnalysisGroups looks this option up by the string
	 * "nestingDepthThresholds", so renaming this field, or any of the other threshold fields,
	 * breaks that lookup.
	 */
	@ConfigExposed(name = "Nesting Depth Thresholds", description = "Thresholds for nesting depth.")
	private NumericThresholds nestingDepthThresholds = new NumericThresholds(3, 5);

	@ConfigExposed(name = "Library Link Count Thresholds", description = "Thresholds for library links.")
	private NumericThresholds libraryLinksThresholds = new NumericThresholds(10, 20);

	@ConfigExposed(name = "Loop Thresholds", description = "Thresholds for loops.")
	private NumericThresholds loopThresholds = new NumericThresholds(10, 20);

	@ConfigExposed(name = "MATLAB Function Thresholds", description = "Thresholds for MATLAB functions.")
	private NumericThresholds matlabFunctionThresholds = new NumericThresholds(10, 20);

	@ConfigExposed(name = "Maximum Blocks in Subsystem Thresholds", description = "Thresholds for maximum blocks in subsystem.")
	private NumericThresholds maximumBlocksInSubsystemThresholds = new NumericThresholds(10, 20);

	@ConfigExposed(name = "S-Function Thresholds", description = "Thresholds for S-functions.")
	private NumericThresholds sFunctionThresholds = new NumericThresholds(10, 20);

	@ConfigExposed(name = "Stateflow Charts Thresholds", description = "Thresholds for stateflow charts.")
	private NumericThresholds stateflowChartsThresholds = new NumericThresholds(10, 20);

	@ConfigExposed(name = "Subystem Thresholds", description = "Thresholds for subsystems.")
	private NumericThresholds subsystemThresholds = new NumericThresholds(10, 20);

	/** Metrics created by the analysis. */
	private static final Class<? extends SimulinkMetricAnalysisBase>[] AVAILABLE_METRICS =
					new Class[]{BlockCountMetric.class, StateCountMetric.class, MatlabFunctionCountMetric.class,
									MaximumBlocksInSubsystemMetric.class, NestingDepthMetric.class,
									SubsystemCountMetric.class, LibraryLinkCountMetric.class, LoopCountMetric.class,
									SFunctionCountMetric.class, StateflowChartCountMetric.class};

	/**
	 * Passed to configureFindings as the finding partition in which every enabled finding's schema
	 * entry is created.
	 */
	static final String SIMULINK_CHECK_CATEGORY = "Simulink Internal Checks";

	/**
	 * Findings created by this analysis.
	 */
	private static final Class<? extends SimulinkFindingAnalysisBase>[] AVAILABLE_FINDINGS =
					new Class[]{UnconnectedPortFinding.class, UnconnectedLineFinding.class,
									SingleChildStateFinding.class, NestingDepthFinding.class,
									LibraryLinkCountFinding.class, LoopCountFinding.class,
									MatlabFunctionCountFinding.class, MaximumBlocksInSubsystemFinding.class,
									SFunctionCountFinding.class, StateflowChartCountFinding.class,
									SubsystemCountFinding.class};

	/** The name of the red threshold finding property. */
	public static final String RED_THRESHOLD_PROPERTY_NAME = "Red Threshold";
	/** The name of the yellow threshold finding property. */
	public static final String YELLOW_THRESHOLD_PROPERTY_NAME = "Yellow Threshold";

	/** Creates a new instance of this configuration. */
	public SimulinkAnalysisConfiguration() {
		// Field initializers have already run at this point, so the overridden
		// getFindingPropertyDescriptions, reached from createFindingDescriptors, sees non-null
		// threshold fields. Descriptors are registered before autoExpose.
		createMetricDescriptors(AVAILABLE_METRICS);
		createFindingDescriptors(AVAILABLE_FINDINGS);
		autoExpose();
	}

	/** Registers the analysis trigger together with its metrics, findings and thresholds for the project. */
	public void configureProject(ProjectCreationProxy project) throws ProjectConfigurationException {

		// configureMetrics and configureFindings each add block parameters only for entries whose
		// descriptor is enabled (metrics) or not OFF (findings).
		TriggerBuilder trigger = new TriggerBuilder(SimulinkAnalysisRunner.class);
		configureMetrics(project, trigger);
		configureFindings(project, trigger, SimulinkAnalysisConfiguration.SIMULINK_CHECK_CATEGORY);

		// Serialize threshold parameters to pass them as a single parameter value.
		HashMap<String, NumericThresholds> thresholdsMap = buildThresholdParametersMap();
		// The whole map travels as one string parameter, "serializedThresholds" in block
		// "metricThresholds": it is serialized with StorageUtils, then Base64-encoded so the bytes
		// become text.
		try {
			trigger.addBlockParameter("metricThresholds", "serializedThresholds",
					Base64.getEncoder().encodeToString(StorageUtils.serialize(thresholdsMap)));
		} catch (StorageException e) {
			// A serialization failure aborts project configuration, so no trigger is created.
			throw new ProjectConfigurationException(
					"IO Exception while serializing threshold parameters to pass them to analysis.", e);
		}

		// The trigger is created last, once metrics, findings and thresholds have all been added
		// to it.
		project.createTrigger(trigger);
	}

	/**
	 * Creating the parameter pairs with name and threshold parameters to forward to analysis instances.
	 */
	private HashMap<String, NumericThresholds> buildThresholdParametersMap() {
		HashMap<String, NumericThresholds> thresholdsMap = new HashMap<>();
		// Keeps only findings whose enablement is not OFF and whose class is a
		// ThresholdFindingAnalysisBase subtype. Collecting into a Set drops duplicate classes.
		Set<Class<? extends SimulinkFindingAnalysisBase>> enabledThresholdAnalyses =
				this.findingAnalyses.stream()
						.filter(pair -> pair.getSecond().getEnablement() != EFindingEnablement.OFF)
						.filter(pair -> ThresholdFindingAnalysisBase.class.isAssignableFrom(pair.getFirst()))
						.map(pair -> pair.getFirst())
						.collect(Collectors.toSet());
		for (Class<? extends SimulinkFindingAnalysisBase> analysisClass : enabledThresholdAnalyses) {
			NumericThresholds thresholds =
					getThresholdsConfigurationForAnalysis(analysisClass.getSimpleName());

			// A threshold finding class whose simple name has no matching field gets null and is
			// left out of the map instead of being stored with a null value.
			if (thresholds != null) {
				// Keys are simple class names, for example "NestingDepthFinding" mapped to
				// nestingDepthThresholds.
				thresholdsMap.put(analysisClass.getSimpleName(), thresholds);
			}
		}
		return thresholdsMap;
	}

	/** {@inheritDoc} */
	@Override
	protected PairList<String, String> getFindingPropertyDescriptions(
					Class<? extends SimulinkFindingAnalysisBase> findingClass) {
		// The base result already holds the "Value" property.
		PairList<String, String> result = super.getFindingPropertyDescriptions(findingClass);

		NumericThresholds thresholds = getThresholdsConfigurationForAnalysis(findingClass.getSimpleName());
		// Example: UnconnectedPortFinding matches no threshold field, so it keeps only "Value".
		// NestingDepthFinding ends with Value, Yellow Threshold and Red Threshold.
		if (thresholds == null) {
			return result;
		}

		result.add(SimulinkAnalysisConfiguration.YELLOW_THRESHOLD_PROPERTY_NAME,
				"The threshold for yellow findings of this type.");
		result.add(SimulinkAnalysisConfiguration.RED_THRESHOLD_PROPERTY_NAME,
				"The threshold for red findings of this type.");

		return result;
	}

	/**
	 * Maps a finding's simple class name to its threshold field by comparing against each finding
	 * class's getSimpleName(). Both the property descriptions and the serialized map depend on
	 * this, so a new threshold finding needs a field and a branch here.
	 */
	private NumericThresholds getThresholdsConfigurationForAnalysis(String simpleName) {
		if (simpleName.equals(NestingDepthFinding.class.getSimpleName())) {
			return this.nestingDepthThresholds;
		} else if (simpleName.equals(LibraryLinkCountFinding.class.getSimpleName())) {
			return this.libraryLinksThresholds;
		} else if (simpleName.equals(LoopCountFinding.class.getSimpleName())) {
			return this.loopThresholds;
		} else if (simpleName.equals(MatlabFunctionCountFinding.class.getSimpleName())) {
			return this.matlabFunctionThresholds;
		} else if (simpleName.equals(MaximumBlocksInSubsystemFinding.class.getSimpleName())) {
			return this.maximumBlocksInSubsystemThresholds;
		} else if (simpleName.equals(SFunctionCountFinding.class.getSimpleName())) {
			return this.sFunctionThresholds;
		} else if (simpleName.equals(StateflowChartCountFinding.class.getSimpleName())) {
			return this.stateflowChartsThresholds;
		} else if (simpleName.equals(SubsystemCountFinding.class.getSimpleName())) {
			return this.subsystemThresholds;
		}
		// Callers treat null as "this finding has no thresholds" and skip it.
		return null;
	}
}
