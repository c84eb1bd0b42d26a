package com.melnevo.index.configuration;

import eu.cqse.check.framework.scanner.ELanguage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class defining a shared configuration for reading defect information from a specific tool
 */
public abstract class ToolConfigurationBase extends AnalysisConfigurationBase {

	/**
	 * Corresponding {@link EAnalysisTool}
	 */
	protected final EAnalysisTool tool;

	/**
	 * Category corresponding to the tool that is used to separate tools' individual metrics in the Melnevo UI
	 */
	private final String categoryName;

	/**
	 * Suffix added to the names of analysis groups. Empty if no suffix was given.
	 */
	private final String analysisGroupSuffix;

	/**
	 * Map holding the actually registered finding descriptors mapped to their output names.
	 */
	private final Map<String, FindingDescriptor> findingDescriptors = new HashMap<>();

	/**
	 * The calculated analysis groups
	 */
	private final Map<String, AnalysisGroupDescriptor> groupDescriptors = new HashMap<>();

	/**
	 * Constructor
	 *
	 * @param tool A tool
	 * @param categoryName Name of the category that should be used for registering metrics of the tool in the Melnevo UI
	 * @param analysisGroupSuffix       Suffix that is added to the names of analysis groups. May be <code>null</code>.
	 */
	protected ToolConfigurationBase(EAnalysisTool tool, String categoryName, String analysisGroupSuffix) {
		this.tool = tool;
		this.categoryName = categoryName;
		if (analysisGroupSuffix == null) {
			this.analysisGroupSuffix = "";
		} else {
			// The suffix is wrapped in brackets. For example, suffix "Foo" turns group "Bar" into
			// "Bar (Foo)". A null suffix leaves group names unchanged.
			this.analysisGroupSuffix = " (" + analysisGroupSuffix + ")";
		}
	}

	/** Registers a {@link FindingDescriptor} */
	protected void registerFinding(FindingDescriptor finding, AnalysisGroupDescriptor analysisGroupDescriptor,
			String outputName) {
		addFindingDescriptor(finding);
		analysisGroupDescriptor.add(finding);
		// Keyed by output name, so a second finding under the same output name replaces the first
		// in the schema and in getActiveFindingGroupNames. The first still stays in its analysis
		// group and in the registered finding descriptors.
		findingDescriptors.put(outputName, finding);
	}

	/** Returns a new {@link AnalysisGroupDescriptor} or the already existing one */
	protected AnalysisGroupDescriptor getGroup(String groupName) {
		// Callers pass the base name without the suffix. Repeated calls with the same base name
		// return the same descriptor, and a name that already carries the suffix would get it
		// twice.
		groupName += analysisGroupSuffix;
		AnalysisGroupDescriptor analysisGroup = groupDescriptors.get(groupName);
		if (analysisGroup == null) {
			analysisGroup = new AnalysisGroupDescriptor(groupName);
			groupDescriptors.put(groupName, analysisGroup);
		}
		return analysisGroup;
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// register findings schema entries
		for (Entry<String, FindingDescriptor> entry : findingDescriptors.entrySet()) {
			// Schema entries are added even when registerQualityIndicators skipped this tool
			// because it was absent.
			proxy.addFindingsSchemaEntry(categoryName, entry.getKey(), entry.getValue());
		}
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// Without the tool, none of this configuration's groups reach the template.
		if (!tools.contains(tool)) {
			// skip this part if the specified tool is not present
			return;
		}

		for (AnalysisGroupDescriptor analysisGroupDescriptor : groupDescriptors.values()) {
			AnalysisGroupDescriptor existingGroup = template.getAnalysisGroup(analysisGroupDescriptor.getName());
			// A group of that name already exists, for example from another configuration. Items
			// are merged into it and this descriptor is neither registered nor attached to an
			// indicator. Filtering then applies to the whole merged group, including items added
			// by others.
			if (existingGroup != null) {
				for (ConfigurationItemBase item : analysisGroupDescriptor.getConfigurationItems()) {
					existingGroup.add(item);
				}
				reduceToRelevantChecks(existingGroup, languages);
			} else {
				reduceToRelevantChecks(analysisGroupDescriptor, languages);
				template.registerAnalysisGroup(analysisGroupDescriptor);
				QualityIndicatorTemplate indicator = determineQualityIndicator(template,
						StringUtils.stripSuffix(analysisGroupDescriptor.getName(), analysisGroupSuffix));
				if (indicator != null) {
					indicator.addGroup(analysisGroupDescriptor);
				}
			}
		}
	}

	/**
	 * Remove {@link FindingDescriptor}s from an {@link AnalysisGroupDescriptor} that apply to none of the given
	 * languages.
	 */
	private void reduceToRelevantChecks(AnalysisGroupDescriptor analysisGroupDescriptor, Set<ELanguage> languages) {
		// Removals are collected first and applied after the loop, so the item collection is not
		// changed while it is being iterated.
		List<ConfigurationItemBase> itemsToRemove = new ArrayList<>();
		for (ConfigurationItemBase item : analysisGroupDescriptor.getConfigurationItems()) {
			if (item instanceof FindingDescriptor) {
				FindingDescriptor findingDescriptor = (FindingDescriptor) item;
				// A finding sharing no language with the project is dropped. An empty language set
				// drops every finding but keeps non-finding items.
				if (CollectionUtils.intersectionSet(languages, findingDescriptor.getLanguages()).isEmpty()) {
					itemsToRemove.add(findingDescriptor);
				}
			}
		}
		analysisGroupDescriptor.removeItems(itemsToRemove);
	}

	/**
	 * Adds the given file path as block parameter to given {@link TriggerBuilder}, if the path is not empty. Throws
	 * if the file does not exist.
	 */
	protected static void addFileParameter(TriggerBuilder triggerBuilder, String parameterName, String filePath)
			throws ProjectConfigurationException {
		// A null or empty path adds no parameter. A non-empty path must exist when the project is
		// configured, not when the trigger runs.
		if (!StringUtils.isEmpty(filePath)) {
			if (!new File(filePath).exists()) {
				throw new ProjectConfigurationException("Specified file could not be found: " + filePath);
			}
			triggerBuilder.addBlockParameter(parameterName, filePath);
		}
	}

	/**
	 * Returns the {@link QualityIndicatorTemplate} the analysis group with the given name belongs to. By default
	 * this is the code anomalies indicator, which is created in the template if it does not exist yet. Returns
	 * <code>null</code> if none can be found.
	 */
	protected QualityIndicatorTemplate determineQualityIndicator(ConfigurationTemplate configurationTemplate,
			String groupName) {
		// The group name is ignored here; subclasses can override this to pick an indicator per
		// group.
		return AnalysisContributor.getOrCreateCodeAnomaliesIndicator(configurationTemplate);
	}

	/** Returns a list of all active {@link FindingDescriptor} names. */
	protected List<String> getActiveFindingGroupNames() {
		List<String> activeFindingGroupNames = new ArrayList<>();
		// The names come from a HashMap, so the list order is unspecified.
		findingDescriptors.forEach((findingGroupName, finding) -> {
			if (finding.isActive()) {
				activeFindingGroupNames.add(findingGroupName);
			}
		});
		return activeFindingGroupNames;
	}

}
