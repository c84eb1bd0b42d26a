/*
 * Sets up detection of duplicated code in two phases that share the cloneFinding descriptor and
 * the minimalCloneLength setting. configureProject prepares a project: it creates the clone chunk
 * indexes by path and by hash, a CloneSynchronizer trigger that receives the minimal length, and a
 * findings schema entry that places the clone finding under the Redundancy indicator and the clone
 * group. registerQualityIndicators publishes the same finding and the exposed length option as an
 * analysis group and attaches that group to the template's Redundancy indicator.
 */
package org.solmerio.engine.index.configuration.analyses;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.index.base.IndexBasedAnalysisConstants;
import org.solmerio.engine.index.code_clones.CloneChunkByHashIndex;
import org.solmerio.engine.index.code_clones.CloneChunkByPathIndex;
import org.solmerio.engine.index.code_clones.CloneSynchronizer;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;

/** Configuration of the detection of code clones. */
public class CloningConfiguration extends AnalysisConfigurationBase {

	/** Name of the quality indicator for redundancy. */
	public static final String REDUNDANCY_INDICATOR_NAME = "Redundancy";

	/** Name of the analysis group of code clones. */
	public static final String CODE_CLONES_GROUP_NAME = CloneSynchronizer.FINDING_GROUP;

	/** The finding for a clone. */
	private final FindingDescriptor cloneFinding = new FindingDescriptor("Clone", EAnalysisTool.MELNEVO,
			EnumSet.copyOf(IndexBasedAnalysisConstants.SUPPORTED_LANGUAGES), EFindingEnablement.YELLOW,
			"Duplicated code: the same or very similar code exists at another place.");

	/** Minimal length of clones in statements. */
	@ConfigExposed(name = "Minimal clone length", description = "The minimal length of clones in statements.")
	private int minimalCloneLength = 10;

	/** Constructor. */
	public CloningConfiguration() {
		// Field initializers run before this body, so minimalCloneLength already holds its default
		// of 10 by the time autoExpose is called.
		autoExpose();
	}

	/** Returns the quality indicator for redundancy, creating it if needed. */
	public static QualityIndicatorTemplate getOrCreateRedundancyIndicator(ConfigurationTemplate template) {
		// Keyed only by REDUNDANCY_INDICATOR_NAME, so any caller holding the template reaches the
		// same indicator that registerQualityIndicators attaches the clone group to.
		return template.getOrCreateQualityIndicatorTemplate(REDUNDANCY_INDICATOR_NAME);
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(CloneChunkByPathIndex.class);
		proxy.createProjectIndex(CloneChunkByHashIndex.class);
		// The length is passed as a string: with the default, the block parameter clone.minlength
		// gets the value "10".
		proxy.createTrigger(new TriggerBuilder(CloneSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED)
				.addBlockParameter("clone.minlength", String.valueOf(minimalCloneLength)));
		// The same cloneFinding instance is used in the analysis group built in
		// registerQualityIndicators, so the schema entry and the group describe one finding.
		proxy.addFindingsSchemaEntry(REDUNDANCY_INDICATOR_NAME, CODE_CLONES_GROUP_NAME, cloneFinding);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		template.registerConfiguration(this);
		// The string matches the field name minimalCloneLength, so renaming that field requires
		// changing this literal too.
		AnalysisGroupDescriptor group = new AnalysisGroupDescriptor(CODE_CLONES_GROUP_NAME, cloneFinding,
				getOptionForField("minimalCloneLength"));
		template.registerAnalysisGroup(group);
		// Goes through the static helper, so the group lands in the indicator named in the schema
		// entry that configureProject writes.
		getOrCreateRedundancyIndicator(template).addGroup(group);
	}
}
