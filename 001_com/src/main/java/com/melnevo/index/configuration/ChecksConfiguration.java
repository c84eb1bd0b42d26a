/*
 * Turns every check in the check registry into finding descriptors, option descriptors and a
 * record of the extraction phases it needs. It then uses them in two separate flows. The
 * constructor files each check's finding under a combined "category#-#group" key, wraps its
 * options as config options and records its required phases by check identifier. configureProject
 * walks those findings to collect the enabled checks and their phases, writes schema entries,
 * creates four project indexes and then the triggers. registerQualityIndicators instead puts
 * findings that match the selected languages, with their options, into analysis groups per
 * category.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.check.CheckOptionDescriptor;
import com.melnevo.index.check.CheckOptionDescriptorRegistry;
import com.melnevo.index.check.CheckPhaseInverter;
import com.melnevo.index.check.CheckPhaseProcessor;
import com.melnevo.index.check.CheckPhaseResultDependencyIndex;
import com.melnevo.index.check.CheckPhaseResultIndex;
import com.melnevo.index.check.CheckProcessor;
import com.melnevo.index.check.CheckResultInvalidationIndex;
import com.melnevo.index.check.InvertedCheckPhaseResultIndex;

import eu.cqse.check.framework.core.CheckException;
import eu.cqse.check.framework.core.CheckInfo;
import eu.cqse.check.framework.core.CheckInstance;
import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.core.IFindingDescriptionModifyingCheck;
import eu.cqse.check.framework.core.option.CheckOptionWrapper;
import eu.cqse.check.framework.core.phase.IGlobalExtractionPhase;
import eu.cqse.check.framework.core.registry.CheckRegistry;
import eu.cqse.check.framework.core.util.CheckUtils;
import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;

public class ChecksConfiguration extends AnalysisConfigurationBase {

	/**
	 * Joins category and group into one map key; the extract helpers split on it with a limit of
	 * 2, so only the first occurrence separates category from group.
	 */
	private static final String CATEGORY_GROUP_SEPARATOR = "#-#";

	private static final Logger LOGGER = LogManager.getLogger();

	/** Key: category name#-#group name */
	private final ListMap<String, FindingDescriptor> findingDescriptors = new ListMap<>();

	/** Key: category name#-#group name */
	private final Map<String, AnalysisGroupDescriptor> groupDescriptors = new HashMap<>();

	/** Key: check identifier */
	private final ListMap<String, ConfigOptionDescriptorBase> configOptionDescriptors = new ListMap<>();

	/**
	 * Registry for check option descriptors.
	 */
	private final CheckOptionDescriptorRegistry checkOptionDescriptors = new CheckOptionDescriptorRegistry();

	/**
	 * Phase classes each check declares, keyed by the CheckUtils.buildIdentifier form;
	 * configureProject merges these for enabled checks to decide whether phase triggers are
	 * created at all.
	 */
	private final ListMap<String, Class<? extends IGlobalExtractionPhase<?, ?>>> requiredPhasesByCheckIdentifier = new ListMap<>();

	public ChecksConfiguration() {
		// Descriptors are built once here, so both configureProject and registerQualityIndicators
		// work from the registry contents as they were at construction.
		createFindingDescriptors();
	}

	private void createFindingDescriptors() {
		for (CheckInfo checkInfo : CheckRegistry.getInstance().getChecksInfos()) {
			FindingDescriptor descriptor = new FindingDescriptor(checkInfo.getName(),
					EAnalysisTool.MELNEVO, checkInfo.getSupportedLanguages(),
					checkInfo.getDefaultEnablement(), checkInfo.getDescription());
			registerFinding(descriptor, checkInfo.getCategoryName(), checkInfo.getGroupName());

			// Built from category, group and descriptor name, the same way configureProject
			// rebuilds it from the combined key, so the phase lookup there finds this entry.
			String identifier = CheckUtils.buildIdentifier(checkInfo.getCategoryName(), checkInfo.getGroupName(),
					descriptor.getName());
			requiredPhasesByCheckIdentifier.addAll(identifier, checkInfo.getRequiredPhases());

			createOptionDescriptorsForCheck(checkInfo);
		}
	}

	private void registerFinding(FindingDescriptor finding, String categoryName, String groupName) {
		addFindingDescriptor(finding);
		findingDescriptors.add(buildCategoryAndGroupName(categoryName, groupName), finding);
	}

	private void createOptionDescriptorsForCheck(CheckInfo checkInfo) {
		for (CheckOptionWrapper<?> option : checkInfo.getOptions().values()) {
			String identifier = checkInfo.getIdentifier();
			// Each option goes into the shared registry, whose option store is later applied to
			// check instances and serialized into the trigger. It is also wrapped as a config
			// option, listed under the check and exposed through addOption.
			CheckOptionDescriptor<?> checkOptionDescriptor = checkOptionDescriptors.addFromOption(
					identifier, option);
			ConfigOptionDescriptorBase configOptionDescriptor = checkOptionDescriptor
					.wrapIntoConfigOptionDescriptor();
			configOptionDescriptors.add(identifier, configOptionDescriptor);
			addOption(configOptionDescriptor);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		List<String> enabledChecks = new ArrayList<>();
		Set<Class<? extends IGlobalExtractionPhase<?, ?>>> requiredPhases = new HashSet<>();
		for (String categoryAndGroupName : findingDescriptors.getKeys()) {
			for (FindingDescriptor finding : findingDescriptors.getCollection(categoryAndGroupName)) {
				// Checks switched OFF are left out of the enabled list and the schema, and their
				// phases are not collected.
				if (finding.getEnablement() == EFindingEnablement.OFF) {
					continue;
				}
				String identifier = CheckUtils.buildIdentifier(extractCategory(categoryAndGroupName),
						extractGroup(categoryAndGroupName), finding.getName());
				enabledChecks.add(identifier);
				// check if the description depends on options, as we need to "instantiate" the check if yes
				Optional<String> updatedFindingDescription = computeUpdatedFindingDescription(identifier);
				if (updatedFindingDescription.isPresent()) {
					// Only the local variable is replaced; the descriptor stored in
					// findingDescriptors keeps its original description for later calls.
					finding = finding.cloneWithUpdatedFindingDescription(updatedFindingDescription.get());
				}
				// Collecting into a set means a phase needed by several checks yields one
				// phase-processor parameter.
				requiredPhases.addAll(requiredPhasesByCheckIdentifier.getCollectionOrEmpty(identifier));
				proxy.addFindingsSchemaEntry("Code Anomalies", finding.getName(), finding);
			}
		}

		proxy.createProjectIndex(CheckPhaseResultIndex.class);
		proxy.createProjectIndex(InvertedCheckPhaseResultIndex.class);
		proxy.createProjectIndex(CheckPhaseResultDependencyIndex.class);
		proxy.createProjectIndex(CheckResultInvalidationIndex.class);

		// Triggers are created after the indexes, and only the checks gathered above are passed
		// on.
		createTriggers(proxy, enabledChecks, requiredPhases);
	}

	/**
	 * Instantiates the single check and checks whether its implementation is an
	 * IFindingDescriptionModifyingCheck. If it is, this method applies the current option store,
	 * initializes the check and asks it for its description. It returns empty when no instance is
	 * produced, the check is not of that kind, or a CheckException occurs; the exception is logged
	 * as a warning.
	 */
	private Optional<String> computeUpdatedFindingDescription(String checkIdentifier) {
		try {
			Collection<CheckInstance> checkInstances = CheckRegistry.getInstance()
					.instantiateChecks(Collections.singletonList(checkIdentifier));
			if (checkInstances.isEmpty()) {
				return Optional.empty();
			}

			// Only one identifier was requested, so any returned instance stands for that check.
			CheckInstance checkInstance = CollectionUtils.getAny(checkInstances);
			if (!(checkInstance.getCheckImplementation() instanceof IFindingDescriptionModifyingCheck)) {
				return Optional.empty();
			}

			// Options must be applied before initialize so that the computed description reflects
			// the configured option values.
			checkOptionDescriptors.createOptionStore().applyCheckOptions(checkInstance);
			checkInstance.initialize();
			String updatedDescription = ((IFindingDescriptionModifyingCheck) checkInstance.getCheckImplementation())
					.computeUpdatedFindingDescription();
			return Optional.of(updatedDescription);
		} catch (CheckException e) {
			LOGGER.warn("Could not update finding description for check " + checkIdentifier, e);
			return Optional.empty();
		}
	}

	/**
	 * Create triggers for this configuration.
	 */
	private void createTriggers(ProjectCreationProxy proxy, List<String> enabledChecks,
			Set<Class<? extends IGlobalExtractionPhase<?, ?>>> requiredPhases)
			throws ProjectConfigurationException {
		// One serialized option store is shared by the check trigger; CheckProcessor receives it
		// alongside the list of enabled check identifiers.
		String serializedOptionStore = checkOptionDescriptors.createOptionStore().serializeAsXml();

		TriggerBuilder checksTrigger = new TriggerBuilder(CheckProcessor.class, ETriggerConcurrency.PARALLEL);
		checksTrigger.addBlockParameter("options.value", serializedOptionStore);
		checksTrigger.addBlockParameters("enabled-checks.identifier", enabledChecks);
		proxy.createTrigger(checksTrigger);

		// The phase processor and the inverter are only created when at least one enabled check
		// needs a global extraction phase; the inverter runs output-isolated with merged input
		// deltas.
		if (!requiredPhases.isEmpty()) {
			TriggerBuilder phaseProcessor = new TriggerBuilder(CheckPhaseProcessor.class, ETriggerConcurrency.PARALLEL);
			phaseProcessor.addBlockParameters("phase.name", CollectionUtils.map(requiredPhases, Class::getName));
			proxy.createTrigger(phaseProcessor);

			proxy.createTrigger(new TriggerBuilder(CheckPhaseInverter.class, ETriggerConcurrency.OUTPUT_ISOLATED)
					.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS, Boolean.toString(true)));
		}
	}

	/** Adds the options of the check with the given identifier to the group. */
	private void addOptionsToGroup(AnalysisGroupDescriptor groupDescriptor, String checkIdentifier) {
		List<ConfigOptionDescriptorBase> checkOptionDescriptors = configOptionDescriptors
				.getCollection(checkIdentifier);
		// Checks without options never got an entry in configOptionDescriptors, and emptyIfNull
		// makes that case add nothing.
		for (ConfigOptionDescriptorBase optionDescriptor : CollectionUtils.emptyIfNull(checkOptionDescriptors)) {
			groupDescriptor.add(optionDescriptor);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		template.registerConfiguration(this);

		for (String categoryAndGroupName : findingDescriptors.getKeys()) {
			for (FindingDescriptor finding : findingDescriptors.getCollection(categoryAndGroupName)) {
				// skip findings that support none of the selected languages
				if (CollectionUtils.intersectionSet(finding.getLanguages(), languages).isEmpty()) {
					continue;
				}

				AnalysisGroupDescriptor group = getGroup(categoryAndGroupName, template);
				group.add(finding);

				// The identifier is rebuilt from the combined key and the finding name to find the
				// options listed for that check.
				addOptionsToGroup(group, CheckUtils.buildIdentifier(extractCategory(categoryAndGroupName),
						extractGroup(categoryAndGroupName), finding.getName()));
			}
		}

		// groupDescriptors only receives groups created by getGroup, so it stays empty when no
		// finding matched or every group already existed in the template.
		if (groupDescriptors.isEmpty()) {
			// no findings were supported by the selected languages
			return;
		}

		// Only groups created in this configuration are registered and keyed to the indicator of
		// their category; inactive groups are registered but not added to that indicator.
		for (Map.Entry<String, AnalysisGroupDescriptor> entry : groupDescriptors.entrySet()) {
			QualityIndicatorTemplate qualityIndicator = template
					.getOrCreateQualityIndicatorTemplate(extractCategory(entry.getKey()));
			AnalysisGroupDescriptor group = entry.getValue();
			template.registerAnalysisGroup(group);
			if (group.isActive()) {
				qualityIndicator.addGroup(group);
			}
		}
	}

	@Override
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		return Collections.singletonList(CommentedOutCodeAnalysisConfiguration.class);
	}

	/**
	 * Returns the group descriptor for the given category and group names, creates it if it does not yet exist.
	 */
	private AnalysisGroupDescriptor getGroup(String groupAndCategoryName, ConfigurationTemplate template) {
		// The lookup order is the template by bare group name, then the local map by combined key,
		// and otherwise a new empty group. Equal group names in different categories therefore
		// share a template group. A group taken from the template is not put in groupDescriptors,
		// so it is not registered again.
		AnalysisGroupDescriptor group = template.getAnalysisGroup(extractGroup(groupAndCategoryName));
		if (group == null) {
			group = groupDescriptors.get(groupAndCategoryName);
		}
		if (group == null) {
			group = new AnalysisGroupDescriptor(extractGroup(groupAndCategoryName),
					new ConfigurationItemBase[0]);
			groupDescriptors.put(groupAndCategoryName, group);
		}
		return group;
	}

	/** Builds the combined category and group name. */
	private static String buildCategoryAndGroupName(String categoryName, String groupName) {
		return categoryName + CATEGORY_GROUP_SEPARATOR + groupName;
	}

	/** Extracts the group name from the group and category name. */
	private static String extractGroup(String categoryAndGroupName) {
		// For example, "Style#-#Naming" gives "Naming"; with limit 2, "A#-#B#-#C" gives "B#-#C". A
		// key without the separator would make index 1 out of range.
		return categoryAndGroupName.split(CATEGORY_GROUP_SEPARATOR, 2)[1];
	}

	/** Extracts the category name from the group and category name. */
	private static String extractCategory(String categoryAndGroupName) {
		return categoryAndGroupName.split(CATEGORY_GROUP_SEPARATOR, 2)[0];
	}

}
