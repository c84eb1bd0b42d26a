package com.melnevo.index.simulink.analysis;

import com.melnevo.index.simulink.analysis.finding.LibraryLinkCountFinding;
import com.melnevo.index.simulink.analysis.finding.LoopCountFinding;
import com.melnevo.index.simulink.analysis.finding.MatlabFunctionCountFinding;
import com.melnevo.index.simulink.analysis.finding.MaximumBlocksInSubsystemFinding;
import com.melnevo.index.simulink.analysis.finding.NestingDepthFinding;
import com.melnevo.index.simulink.analysis.finding.SFunctionCountFinding;
import com.melnevo.index.simulink.analysis.finding.StateflowChartCountFinding;
import com.melnevo.index.simulink.analysis.finding.SubsystemCountFinding;

import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.resource.metrics.IMetricSource;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Basis for analysis and metric configuration of Simulink models for melnevo.
 */
public abstract class SimulinkAnalysisConfigurationBase extends AnalysisConfigurationBase {

	// Get the metric and finding analysis annotations which contain the essential metric and finding information to
	// register and calculate metrics.
	/** Returns the {@link SimulinkMetricAnalysis} annotation and asserts that it is present. */
	protected static SimulinkMetricAnalysis getMetricAnalysisAnnotation(
					Class<? extends SimulinkMetricAnalysisBase> metricAnalysisClass) {
		SimulinkMetricAnalysis metricAnalysisAnnotation = metricAnalysisClass.getAnnotation(SimulinkMetricAnalysis.class);
		// A listed metric class without the annotation stops registration at this point, because
		// name, description and value type all come from the annotation.
		CCSMAssert.isNotNull(metricAnalysisAnnotation, "Metric annotation missing for " + metricAnalysisClass);
		return metricAnalysisAnnotation;
	}

	/** Returns the {@link SimulinkFindingAnalysis} annotation and asserts that it is present. */
	protected static SimulinkFindingAnalysis getFindingAnalysisAnnotation(
					Class<? extends SimulinkFindingAnalysisBase> findingAnalysisClass) {
		SimulinkFindingAnalysis findingAnalysisAnnotation = findingAnalysisClass.getAnnotation(SimulinkFindingAnalysis.class);
		// Same rule for findings: name, enablement, group and quality indicator are read from the
		// annotation.
		CCSMAssert.isNotNull(findingAnalysisAnnotation, "Finding annotation missing for " + findingAnalysisClass);
		return findingAnalysisAnnotation;
	}

	/** The registered metrics in their ordering for the UI. */
	protected final PairList<Class<? extends SimulinkMetricAnalysisBase>,
					MetricDescriptor> metricAnalyses = new PairList<>();
	/** The registered findings in their ordering for the UI. */
	protected final PairList<Class<? extends SimulinkFindingAnalysisBase>,
					FindingDescriptor> findingAnalyses = new PairList<>();

	/**
	 * Create metric descriptors for available metrics.
	 *
	 * @param availableMetricClasses Available metrics.
	 */
	protected void createMetricDescriptors(
					final Class<? extends SimulinkMetricAnalysisBase>[] availableMetricClasses) {
		// Descriptors are created in array order, which is the UI order.
		for (final Class<? extends SimulinkMetricAnalysisBase> availableMetric : availableMetricClasses) {
			SimulinkMetricAnalysis annotation = getMetricAnalysisAnnotation(availableMetric);
			MetricDescriptor descriptor = new MetricDescriptor(annotation.name(), annotation.description());
			// The descriptor is registered with the framework and also kept alongside its class,
			// so later steps can get from a descriptor back to the analysis class.
			addMetricDescriptor(descriptor);
			this.metricAnalyses.add(availableMetric, descriptor);
		}
	}

	/**
	 * Create finding descriptors for available findings.
	 *
	 * @param availableFindingClasses Available findings.
	 */
	protected void createFindingDescriptors(
					final Class<? extends SimulinkFindingAnalysisBase>[] availableFindingClasses) {
		// Findings keep the order of the given array.
		for (final Class<? extends SimulinkFindingAnalysisBase> availableFinding : availableFindingClasses) {

			SimulinkFindingAnalysis findingAnalysis = getFindingAnalysisAnnotation(availableFinding);

			// Every finding is marked as a Melnevo finding that applies only to the SIMULINK
			// language. The default enablement comes from the annotation.
			FindingDescriptor findingDescriptor = new FindingDescriptor(findingAnalysis.name(), EAnalysisTool.MELNEVO,
					EnumSet.of(ELanguage.SIMULINK),
					findingAnalysis.enablement(), getFindingDescription(availableFinding, findingAnalysis));
			// This calls an overridable method, and it runs during the subclass constructor.
			// Overrides must only use state that is already initialized.
			getFindingPropertyDescriptions(availableFinding).forEach(findingDescriptor::setPropertyDescription);
			addFindingDescriptor(findingDescriptor);
			this.findingAnalyses.add(availableFinding, findingDescriptor);
		}
	}

	/**
	 * Returns a {@link PairList} of property name and description of the finding properties for the given class.
	 */
	protected PairList<String, String> getFindingPropertyDescriptions(
					Class<? extends SimulinkFindingAnalysisBase> findingClass) {
		// A new list is created on every call, so overrides can append to it without affecting
		// other findings.
		PairList<String, String> result = new PairList<>();
		result.add("Value", "The actual value of the metric.");

		return result;
	}

	/**
	 * Returns the (long) description of a finding. May be overridden to dynamically extend descriptions with more info.
	 *
	 * @param findingClass    The finding class.
	 * @param findingAnalysis The annotation of the finding class.
	 */
	protected String getFindingDescription(Class<? extends SimulinkFindingAnalysisBase> findingClass,
										   SimulinkFindingAnalysis findingAnalysis) {
		return findingAnalysis.description();
	}

	/**
	 * Set up the metric list for the given analysis.
	 *
	 * @param project The project creation context.
	 * @param trigger Information on the trigger for the created project.
	 */
	protected void configureMetrics(ProjectCreationProxy project, TriggerBuilder trigger)
					throws ProjectConfigurationException {
		// Only metrics enabled in their descriptor are passed to the trigger or added to the
		// schema.
		for (int i = 0; i < this.metricAnalyses.size(); ++i) {
			if (this.metricAnalyses.getSecond(i).isMetricEnabled()) {
				// Each "metric" block gets a class and then a valueType, so every value type
				// follows the class it belongs to.
				trigger.addBlockParameter("metric", "class", this.metricAnalyses.getFirst(i).getName());

				SimulinkMetricAnalysis annotation = getMetricAnalysisAnnotation(this.metricAnalyses.getFirst(i));

				trigger.addBlockParameter("metric", "valueType", annotation.valueType().name());

				MetricSchemaProxy codeMetricSchema = project.getCodeMetricSchema();
				// The annotation's internalName is the index key of the metric. Two metrics with
				// the same internalName would refer to the same source.
				IMetricSource metricSource = codeMetricSchema.createMetricIndexSource(annotation.internalName());
				codeMetricSchema.addMetric(annotation.internalName(), metricSource, annotation.name(),
						annotation.description(), annotation.valueType(), annotation.aggregation(),
						annotation.metricProperties());
			}
		}
	}

	/**
	 * Set up the finding list for the given analysis.
	 *
	 * @param project               The project creation context.
	 * @param trigger               Information on the trigger for the created project.
	 * @param findingIndexPartition The name of the finding partition to create the findings schema entries in.
	 */
	protected void configureFindings(ProjectCreationProxy project, TriggerBuilder trigger,
									 String findingIndexPartition) {
		for (int i = 0; i < this.findingAnalyses.size(); ++i) {
			// Any enablement other than OFF counts as active, so findings that are only partly
			// enabled are still configured.
			if (this.findingAnalyses.getSecond(i).getEnablement() != EFindingEnablement.OFF) {
				trigger.addBlockParameter("finding.class", this.findingAnalyses.getFirst(i)
						.getName());
				// The schema entry is keyed by descriptor name within the given partition.
				project.addFindingsSchemaEntry(findingIndexPartition,
						this.findingAnalyses.getSecond(i).getName(), this.findingAnalyses.getSecond(i));
			}
		}
	}

	/** Registers the analysis groups of all metrics and findings with their quality indicators. */
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) {
		PairList<AnalysisGroupDescriptor, String> analysisGroups = new PairList<>();

		addMetricsToAnalysisGroups(analysisGroups);
		addFindingsToAnalysisGroups(analysisGroups);

		// Each distinct group is registered once and added to the quality indicator that was
		// recorded when the group was first created.
		for (int i = 0; i < analysisGroups.size(); ++i) {
			AnalysisGroupDescriptor group = analysisGroups.getFirst(i);
			String qualityIndicator = analysisGroups.getSecond(i);

			template.registerAnalysisGroup(group);

			// The quality indicator template is created on first use, so groups that share an
			// indicator end up in one template.
			template.getOrCreateQualityIndicatorTemplate(qualityIndicator).addGroup(group);
		}
	}

	/** Adds all the configuration items of the analysis' metrics to the corresponding analysis groups. */
	private void addMetricsToAnalysisGroups(PairList<AnalysisGroupDescriptor, String> analysisGroups) {
		for (int i = 0; i < this.metricAnalyses.size(); ++i) {
			SimulinkMetricAnalysis annotation = getMetricAnalysisAnnotation(this.metricAnalyses.getFirst(i));

			// Metrics are grouped by descriptor name. A metric joins a finding group only if a
			// group of that name already exists.
			AnalysisGroupDescriptor group =
					getOrCreateAnalysisGroup(analysisGroups, this.metricAnalyses.getSecond(i).getName(),
							annotation.qualityIndicator());
			group.add(this.metricAnalyses.getSecond(i));
		}
	}

	/** Adds all the configuration items of the analysis' findings to the corresponding analysis groups. */
	protected void addFindingsToAnalysisGroups(PairList<AnalysisGroupDescriptor, String>  analysisGroups) {
		for (int i = 0; i < this.findingAnalyses.size(); ++i) {
			SimulinkFindingAnalysis annotation = getFindingAnalysisAnnotation(this.findingAnalyses.getFirst(i));

			AnalysisGroupDescriptor group =
					getOrCreateAnalysisGroup(analysisGroups, annotation.group(), annotation.qualityIndicator());
			group.add(this.findingAnalyses.getSecond(i));


			// Matches exact class identity, so a subclass of one of these findings gets no
			// threshold option. Field names are looked up by string and must equal the declared
			// field names.
			if (this.findingAnalyses.getFirst(i) == NestingDepthFinding.class) {
				group.add(getOptionForField("nestingDepthThresholds"));
			} else if (this.findingAnalyses.getFirst(i) == LibraryLinkCountFinding.class) {
				group.add(getOptionForField("libraryLinksThresholds"));
			} else if (this.findingAnalyses.getFirst(i) == LoopCountFinding.class) {
				group.add(getOptionForField("loopThresholds"));
			} else if (this.findingAnalyses.getFirst(i) == SubsystemCountFinding.class) {
				group.add(getOptionForField("subsystemThresholds"));
			} else if (this.findingAnalyses.getFirst(i) == MatlabFunctionCountFinding.class) {
				group.add(getOptionForField("matlabFunctionThresholds"));
			} else if (this.findingAnalyses.getFirst(i) == MaximumBlocksInSubsystemFinding.class) {
				group.add(getOptionForField("maximumBlocksInSubsystemThresholds"));
			} else if (this.findingAnalyses.getFirst(i) == StateflowChartCountFinding.class) {
				group.add(getOptionForField("stateflowChartsThresholds"));
			} else if (this.findingAnalyses.getFirst(i) == SubsystemCountFinding.class) {
				group.add(getOptionForField("subsystemThresholds"));
			} else if (this.findingAnalyses.getFirst(i) == SFunctionCountFinding.class) {
				group.add(getOptionForField("sFunctionThresholds"));
			}

		}
	}

	/** Creates an analysis group of the given name if it does not yet exist. */
	protected AnalysisGroupDescriptor getOrCreateAnalysisGroup(
					PairList<AnalysisGroupDescriptor, String> analysisGroups, String name, String qualityIndicator) {
		// Linear search by name. It returns the existing group and ignores the qualityIndicator
		// passed in.
		for (int i = 0; i < analysisGroups.size(); ++i) {
			if (analysisGroups.getFirst(i).getName()
					.equals(name)) {
				return analysisGroups.getFirst(i);
			}
		}
		// A new group is appended, which keeps groups in first-seen order for registration.
		AnalysisGroupDescriptor analysisDescriptor = new AnalysisGroupDescriptor(name);
		analysisGroups.add(analysisDescriptor, qualityIndicator);
		return analysisDescriptor;
	}
}
