/*
 * Sets up Simulink clone detection for a project. It exposes a minimum clone size option, declares
 * a clone finding and a block clone coverage metric, and turns them into project indexes, metric
 * schema entries, a findings schema entry and analysis triggers. configureProject drives the setup
 * and calls createCloneCoverageMetric and then createTriggers once it knows that the finding or
 * the metric is enabled. registerQualityIndicators hands the same finding and metric descriptor
 * instances to an analysis group, so the enablement that configureProject later reads lives on
 * those shared objects. The cloneMinSize value reaches the detector only as a trigger block
 * parameter.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.simulink.clones.InvertedSimulinkCloneFragmentIndex;
import com.melnevo.index.simulink.clones.SimulinkCloneChangeIndex;
import com.melnevo.index.simulink.clones.SimulinkCloneChangeIndexSynchronizer;
import com.melnevo.index.simulink.clones.SimulinkCloneDetector;
import com.melnevo.index.simulink.clones.SimulinkCloneFragmentIndex;
import com.melnevo.index.simulink.clones.SimulinkCloneFragmentInverter;
import com.melnevo.index.simulink.clones.SimulinkCloneFragmentSynchronizer;
import com.melnevo.index.simulink.clones.SimulinkCoverableBlockCountIndex;

import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.analyses.CloningConfiguration;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry.EAggregation;

/**
 * Adds {@link com.melnevo.index.simulink.clones.SimulinkCloneDetector}
 */
public class SimulinkCloneConfiguration extends AnalysisConfigurationBase {

	/**
	 * Key of the hidden per-element count of non-trivial blocks; it is also the divisor of the
	 * block-clone-coverage ratio.
	 */
	public static final String NON_TRIVIAL_BLOCKS_METRIC_NAME = "non-trivial-blocks";
	/**
	 * Key of the hidden count of cloned blocks, used as the dividend of the block-clone-coverage
	 * ratio.
	 */
	public static final String CLONED_BLOCKS_METRIC_NAME = "cloned-blocks";
	/**
	 * Used both as the findings schema group name in configureProject and as the name of the
	 * analysis group built in registerQualityIndicators.
	 */
	public static final String CLONES_GROUP_NAME = "Simulink Clones";

	/**
	 * Minimum clone size in non-trivial blocks when the option is left unchanged; it reaches the
	 * detector as the string "10".
	 */
	private static final int DEFAULT_CLONE_MIN_SIZE = 10;

	private static final String DESCRIPTION = "Clones are source code duplicates that are very similar on a "
			+ "syntactic level and are typically created using copy&amp;paste. Clones are "
			+ "considered problematic, as \n"
			+ "* they needlessly increase the amount of program code and can thus "
			+ "require higher efforts for program comprehension and quality assurance activities. \n"
			+ "* Changes, such as bug fixes, that affect one of the clones usually have to be propagated to all of its "
			+ "copies. This creates additional overhead for localization and modification of the copies. This implies a "
			+ "potential for errors, as single clones are easily missed when changing the code. This can lead to "
			+ "inconsistencies resulting in non-uniform behavior or errors.\n\n" + "#### Clone Removal Strategies\n"
			+ " The best strategy for removal of a clone depends on the context. Typical solutions are \n"
			+ "* the extraction of utility methods, \n"
			+ "* introduction of common base classes, or\n"
			+ " * application of code generators. \n\n"
			+ "For some clones, removal is too complex or needs too much effort. The clone information, however, should "
			+ "be preserved to ease propagation of changes to all instances of the clone.";

	/**
	 * Starts at YELLOW enablement. configureProject skips all metric, finding and trigger setup
	 * only when this is OFF and the coverage metric is disabled as well.
	 */
	private final FindingDescriptor cloneFindingDescriptor = new FindingDescriptor("Simulink Clones",
			EAnalysisTool.MELNEVO, EnumSet.of(ELanguage.SIMULINK), EFindingEnablement.YELLOW,
			DESCRIPTION);

	/**
	 * Read only in createTriggers, where it is converted to a string block parameter for the
	 * detector.
	 */
	@ConfigExposed(name = "Minimal clone size", description = "The minimal size of detected clones in non-trivial blocks.")
	private int cloneMinSize = DEFAULT_CLONE_MIN_SIZE;

	private final MetricDescriptor cloneCoverageMetric = new MetricDescriptor("Block Clone Coverage",
			"The relative amount of blocks covered by at least one clone.");

	/** Constructor */
	public SimulinkCloneConfiguration() {
		cloneFindingDescriptor.setPropertyDescription("Instances",
				"The number of instances of the " + "clone, i.e. in how many locations in the model does the fragment "
						+ "exist.");
		cloneFindingDescriptor.setPropertyDescription("Size", "The size of the clone, i.e. how many "
				+ "statements are duplicated.");
		autoExpose();
	}

	/**
	 * Create the code metric schema and {@link SimulinkCloneDetector}
	 */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {

		// The four indexes are created before the enablement check, so they exist even when the
		// finding is OFF and the metric is disabled.
		proxy.createProjectIndex(SimulinkCoverableBlockCountIndex.class);
		proxy.createProjectIndex(SimulinkCloneFragmentIndex.class);
		proxy.createProjectIndex(InvertedSimulinkCloneFragmentIndex.class);
		proxy.createProjectIndex(SimulinkCloneChangeIndex.class);

		// Setup continues if either the finding or the metric is on. For example, a finding set to
		// OFF with the metric enabled still adds the findings schema entry and all triggers.
		if (cloneFindingDescriptor.getEnablement() == EFindingEnablement.OFF && !cloneCoverageMetric.isMetricEnabled()) {
			return;
		}

		// This call returns without touching the schema when the metric is disabled, which happens
		// here when only the finding is enabled.
		createCloneCoverageMetric(proxy);

		proxy.addFindingsSchemaEntry("Redundancy", CLONES_GROUP_NAME, cloneFindingDescriptor);

		createTriggers(proxy);
	}

	/** Create code metrics which work on number of elements */
	private void createCloneCoverageMetric(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		if (!cloneCoverageMetric.isMetricEnabled()) {
			return;
		}

		// Both counts carry the HIDDEN property and sum under aggregation; they exist as inputs to
		// the ratio below.
		MetricSchemaProxy schema = proxy.getCodeMetricSchema();

		schema.addNumericMetric(NON_TRIVIAL_BLOCKS_METRIC_NAME, "Non-Trivial Blocks",
				"Number of blocks that are not considered to be trivial by the clone detection",
				EAggregation.SUM, EMetricProperty.HIDDEN);
		schema.addNumericMetric(CLONED_BLOCKS_METRIC_NAME, "Cloned Blocks",
				"Number of blocks that are part of at least one clone",
				EAggregation.SUM, EMetricProperty.HIDDEN);
		// The ratio is cloned blocks divided by non-trivial blocks, e.g. 30 cloned of 120
		// non-trivial gives 0.25. It has no aggregation of its own, while its two inputs sum.
		schema.addMetric("block-clone-coverage",
				schema.createDivisionMetricSource(CLONED_BLOCKS_METRIC_NAME, NON_TRIVIAL_BLOCKS_METRIC_NAME),
				"Block Clone Coverage",
				"The relative amount of non-trivial blocks covered by at least one clone.",
				EMetricValueType.NUMERIC, EAggregation.NONE, EMetricProperty.RATIO_METRIC);
	}

	/** Create triggers for detecting clones */
	private void createTriggers(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The fragment synchronizer runs in parallel; the three triggers after it are output
		// isolated and merge their input deltas.
		proxy.createTrigger(new TriggerBuilder(SimulinkCloneFragmentSynchronizer.class, ETriggerConcurrency.PARALLEL));

		proxy.createTrigger(
				new TriggerBuilder(SimulinkCloneFragmentInverter.class, ETriggerConcurrency.OUTPUT_ISOLATED)
						.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS, Boolean.toString(true)));

		proxy.createTrigger(
				new TriggerBuilder(SimulinkCloneChangeIndexSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED)
						.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS, Boolean.toString(true)));

		TriggerBuilder detector = new TriggerBuilder(SimulinkCloneDetector.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		// The option value is passed as text, e.g. the default 10 becomes "10" under
		// min-size.value.
		detector.addBlockParameter("min-size.value", Integer.toString(cloneMinSize));
		detector.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS, Boolean.toString(true));
		proxy.createTrigger(detector);
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {

		// Nothing is registered unless Simulink is among the languages, so projects without it
		// never get the clone group.
		if (!languages.contains(ELanguage.SIMULINK)) {
			return;
		}

		// getOptionForField takes the field name as a string, so this literal must keep matching
		// cloneMinSize if the field is renamed.
		AnalysisGroupDescriptor group = new AnalysisGroupDescriptor(CLONES_GROUP_NAME, getOptionForField(
				"cloneMinSize"), cloneFindingDescriptor, cloneCoverageMetric);

		template.registerAnalysisGroup(group);

		// Besides the registration above, the same group is also added to the redundancy indicator
		// that CloningConfiguration returns for this template.
		CloningConfiguration.getOrCreateRedundancyIndicator(template).addGroup(group);
	}

}
