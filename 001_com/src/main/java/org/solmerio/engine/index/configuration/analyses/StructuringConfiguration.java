package org.solmerio.engine.index.configuration.analyses;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.index.base.IndexBasedAnalysisConstants;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;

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

	/** Name of the quality indicator and analysis group. */
	private static final String STRUCTURE_NAME = "Structure";

	/** The finding for deep nesting. */
	private final FindingDescriptor nestingDepthFinding = createFinding("Deep nesting",
			"Code is nested too deeply, which makes it hard to understand.");

	/** The finding for long methods. */
	private final FindingDescriptor methodLengthFinding = createFinding("Long method",
			"The method is too long to be understood as a whole.");

	/** The finding for complex methods. */
	private final FindingDescriptor complexityFinding = createFinding("High complexity",
			"The method has too many paths through its code.");

	/** Constructor. */
	public StructuringConfiguration() {
		autoExpose();
	}

	/** Creates a finding descriptor of this configuration. */
	private static FindingDescriptor createFinding(String name, String description) {
		return new FindingDescriptor(name, EAnalysisTool.MELNEVO,
				EnumSet.copyOf(IndexBasedAnalysisConstants.SUPPORTED_LANGUAGES), EFindingEnablement.YELLOW, description);
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) {
		for (FindingDescriptor finding : getFindingDescriptors()) {
			proxy.addFindingsSchemaEntry(STRUCTURE_NAME, finding.getName(), finding);
		}
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		template.registerConfiguration(this);
		AnalysisGroupDescriptor group = new AnalysisGroupDescriptor(STRUCTURE_NAME, nestingDepthFinding,
				methodLengthFinding, complexityFinding);
		template.registerAnalysisGroup(group);
		template.getOrCreateQualityIndicatorTemplate(STRUCTURE_NAME).addGroup(group);
	}
}
