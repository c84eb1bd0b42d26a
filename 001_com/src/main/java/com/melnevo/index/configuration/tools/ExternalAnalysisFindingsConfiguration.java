/*
 * Builds the finding configuration for one external analysis tool from data saved in a global
 * index. The constructor opens the index, loads the tool's groups into a list, then loads the
 * tool's finding descriptions and registers each one under the first group that contains its type
 * id. Groups must be read before descriptions, because the matching searches only the list that
 * readGroups fills. The same descriptions, matched or not, are also used to initialise the tool's
 * message manager.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.configuration.ExternalFindingsDescription;
import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.configuration.tools.message.ExternalAnalysisToolMessageManager;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;

/** Configuration for integrating External Analysis Results into a project. */
public class ExternalAnalysisFindingsConfiguration extends ToolConfigurationBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Filled only by readGroups, in the order the index returns the groups. That order decides
	 * which group wins when several groups contain the same type id.
	 */
	private final List<ExternalAnalysisGroup> groups = new ArrayList<>();
	private final EAnalysisTool externalAnalysisTool;
	/**
	 * Set once in the constructor and read by readGroups.
	 */
	private ExternalFindingsGroupDescriptionIndex index;

	/**
	 * Creates a new ExternalAnalysisFindingsConfiguration and reads all previously-saved groups and descriptions from
	 * the index to register them.
	 */
	public ExternalAnalysisFindingsConfiguration(EAnalysisTool externalAnalysisTool,
			SchemaAwareStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		super(externalAnalysisTool, externalAnalysisTool.getName(), null);
		this.externalAnalysisTool = externalAnalysisTool;
		// Index access can throw SolmeRioException, which is rewrapped as
		// ProjectConfigurationException.
		try {
			index = globalStorageSystem
					.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class, null);
			// If this call moved after the registration step, the groups list would still be
			// empty, every description would miss its group, and each would only be logged.
			readGroups();

			// A SolmeRioException from getGroups or getDescriptions stops construction at that
			// point and surfaces as the ProjectConfigurationException below.
			List<ExternalFindingsDescription> descriptions = index.getDescriptions(externalAnalysisTool);
			registersGroupsAndDescriptions(descriptions);
			// This receives the full list, including descriptions that were skipped during
			// registration for lack of a group.
			ExternalAnalysisToolMessageManager.initializeMessageManagerFor(externalAnalysisTool, descriptions);
		} catch (SolmeRioException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	private void readGroups() throws SolmeRioException {
		// Calling getGroup for each name creates or looks up the group descriptor ahead of time,
		// so the later getGroup call in registration finds the same group.
		index.getGroups(externalAnalysisTool).forEach(group -> {
			groups.add(group);
			// calls getGroup to register the group with the tool configuration
			// so it gets added to the tool group mappings
			getGroup(group.getGroupName());
		});
	}

	private void registersGroupsAndDescriptions(List<ExternalFindingsDescription> descriptions) {
		for (ExternalFindingsDescription description : descriptions) {
			// Every external finding is declared for all languages, and its enablement and text
			// come straight from the stored description.
			FindingDescriptor findingDescriptor = new FindingDescriptor(description.getName(),
					externalAnalysisTool, EnumSet.allOf(ELanguage.class), description.getEnablement(),
					description.getDescription());
			// The type id does two jobs: it selects the group here and it becomes the finding's id
			// in registerFinding.
			Optional<ExternalAnalysisGroup> externalGroup = findMatchingGroup(description.getTypeId());
			if (externalGroup.isPresent()) {
				AnalysisGroupDescriptor groupDescriptor = getGroup(externalGroup.get().getGroupName());
				registerFinding(findingDescriptor, groupDescriptor, description.getTypeId());
			} else {
				// An unmatched description is not registered at all, and the loop goes on with the
				// next one.
				LOGGER.warn("No matching ExternalAnalysisGroup found for the ExternalFindingDescription type id "
						+ description.getTypeId());
			}
		}
	}

	private Optional<ExternalAnalysisGroup> findMatchingGroup(String findingId) {
		return findMatchingGroup(groups, findingId);
	}

	/** Returns a Group from the given list of groups if the given group contains the given finding */
	public static Optional<ExternalAnalysisGroup> findMatchingGroup(List<ExternalAnalysisGroup> groups,
			String findingId) {
		// Returns the first group in list order whose contains accepts the id. An empty list, or
		// no match, gives an empty Optional.
		return groups.stream().filter(group -> group.contains(findingId)).findFirst();
	}
}
