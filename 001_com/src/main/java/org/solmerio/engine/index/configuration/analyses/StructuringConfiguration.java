package org.solmerio.engine.index.configuration.analyses;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.analysis.MethodStructureSynchronizer;
import org.solmerio.engine.index.base.IndexBasedAnalysisConstants;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.NumericThresholds;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;

/** Configuration of the findings on the structure of code: nesting depth, method length and complexity. */
public class StructuringConfiguration extends AnalysisConfigurationBase {

	/** Type ID of findings on deep nesting. */
	public static final String NESTING_DEPTH_TYPE_ID = "structure-nesting-depth";

	/** Type ID of findings on long methods. */
	public static final String METHOD_LENGTH_TYPE_ID = "structure-method-length";

	/** Type ID of findings on complex methods. */
	public static final String COMPLEXITY_TYPE_ID = "structure-complexity";

	/** Name of the quality indicator and analysis group (the category of the findings). */
	public static final String STRUCTURE_NAME = "Structure";

	/** Group of findings on deep nesting. */
	public static final String DEEP_NESTING_GROUP = "Deep nesting";

	/** Group of findings on long methods. */
	public static final String LONG_METHOD_GROUP = "Long method";

	/** Group of findings on complex methods. */
	public static final String HIGH_COMPLEXITY_GROUP = "High complexity";

	/** The finding for deep nesting. */
	private final FindingDescriptor nestingDepthFinding = createFinding(DEEP_NESTING_GROUP,
			"Code is nested too deeply, which makes it hard to understand.");

	/** The finding for long methods. */
	private final FindingDescriptor methodLengthFinding = createFinding(LONG_METHOD_GROUP,
			"The method is too long to be understood as a whole.");

	/** The finding for complex methods. */
	private final FindingDescriptor complexityFinding = createFinding(HIGH_COMPLEXITY_GROUP,
			"The method has too many paths through its code.");

	/** Thresholds of the nesting depth. */
	@ConfigExposed(name = "Nesting depth thresholds", description = "Yellow and red threshold of the number of statements enclosing a statement of a method.")
	private NumericThresholds nestingDepthThresholds = new NumericThresholds(3, 5);

	/** Thresholds of the method length. */
	@ConfigExposed(name = "Method length thresholds", description = "Yellow and red threshold of the lines of code of a method.")
	private NumericThresholds methodLengthThresholds = new NumericThresholds(40, 75);

	/** Thresholds of the cyclomatic complexity. */
	@ConfigExposed(name = "Cyclomatic complexity thresholds", description = "Yellow and red threshold of the cyclomatic complexity of a method.")
	private NumericThresholds complexityThresholds = new NumericThresholds(10, 20);

	/** Constructor. */
	public StructuringConfiguration() {
		// Options are registered per field. getOptionForField below looks them up by the field
		// names, so renaming a threshold field also means changing its string.
		autoExpose();
	}

	/** Creates a finding descriptor of this configuration. */
	private static FindingDescriptor createFinding(String name, String description) {
		// All three findings start as YELLOW and cover the same languages.
		return new FindingDescriptor(name, EAnalysisTool.MELNEVO,
				EnumSet.copyOf(IndexBasedAnalysisConstants.SUPPORTED_LANGUAGES), EFindingEnablement.YELLOW, description);
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Only the type IDs of active findings are passed to the trigger.
		List<String> enabledTypeIds = new ArrayList<>();
		addIfActive(nestingDepthFinding, NESTING_DEPTH_TYPE_ID, enabledTypeIds);
		addIfActive(methodLengthFinding, METHOD_LENGTH_TYPE_ID, enabledTypeIds);
		addIfActive(complexityFinding, COMPLEXITY_TYPE_ID, enabledTypeIds);
		// Schema entries are added before the early return, so they exist even when no finding is
		// active.
		for (FindingDescriptor finding : getFindingDescriptors()) {
			proxy.addFindingsSchemaEntry(STRUCTURE_NAME, finding.getName(), finding);
		}
		// With no active finding, no trigger is created and the thresholds are not passed on.
		if (enabledTypeIds.isEmpty()) {
			return;
		}
		// Unlike the clone and metric directory triggers, this trigger runs in parallel.
		TriggerBuilder trigger = new TriggerBuilder(MethodStructureSynchronizer.class, ETriggerConcurrency.PARALLEL)
				.addBlockParameters("findings-types", "enabled", enabledTypeIds);
		// Each parameter gets a yellow and a red attribute. With the defaults, method-length gets
		// yellow "40" and red "75".
		addThresholds(trigger, "nesting-depth", nestingDepthThresholds);
		addThresholds(trigger, "method-length", methodLengthThresholds);
		addThresholds(trigger, "complexity", complexityThresholds);
		proxy.createTrigger(trigger);
	}

	/** Adds the type ID to the list if the finding is switched on. */
	private static void addIfActive(FindingDescriptor finding, String typeId, List<String> typeIds) {
		if (finding.isActive()) {
			typeIds.add(typeId);
		}
	}

	/** Adds the thresholds as yellow and red attribute of the parameter. */
	private static void addThresholds(TriggerBuilder trigger, String parameter, NumericThresholds thresholds) {
		// The values are passed as text. This code does not check that yellow lies below red.
		trigger.addBlockParameter(parameter, "yellow", String.valueOf(thresholds.getYellowThreshold()));
		trigger.addBlockParameter(parameter, "red", String.valueOf(thresholds.getRedThreshold()));
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		template.registerConfiguration(this);
		// A single group named like the indicator holds all three findings and their threshold
		// options. Profile values are applied to this group by the name "Structure".
		AnalysisGroupDescriptor group = new AnalysisGroupDescriptor(STRUCTURE_NAME, nestingDepthFinding,
				methodLengthFinding, complexityFinding, getOptionForField("nestingDepthThresholds"),
				getOptionForField("methodLengthThresholds"), getOptionForField("complexityThresholds"));
		template.registerAnalysisGroup(group);
		template.getOrCreateQualityIndicatorTemplate(STRUCTURE_NAME).addGroup(group);
	}
}
