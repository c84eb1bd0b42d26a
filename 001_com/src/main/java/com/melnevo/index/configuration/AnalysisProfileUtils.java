package com.melnevo.index.configuration;

import com.melnevo.core.migration.MelnevoVersionContainer;

import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.InternalServerErrorException;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.base.IndexBasedAnalysisConstants;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ConfigurableObjectBase;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.RoleChange;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EBasicRole;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Utilities for analysis profiles. */
public class AnalysisProfileUtils {

	private static final String DEFAULT_PROFILE_VIEW_GROUP_NAME = "Default Profile Viewers";

	/** Creates the global options of the profile from the given template. */
	public static void createGlobalOptions(AnalysisProfile profile, ConfigurationTemplate template) {
		List<ConfigOptionDescriptorBase> globalOptions = template.getGlobalOptions();
		for (ConfigOptionDescriptorBase globalOption : globalOptions) {
			profile.setOptionValue(globalOption.getName(), getItemValue(globalOption));
		}
	}

	/** Creates the quality indicators of the profile from the given template. */
	public static void createQualityIndicators(AnalysisProfile profile, ConfigurationTemplate template) {
		for (QualityIndicatorTemplate templateQI : template.getQualityIndicators()) {
			QualityIndicator qualityIndicator = new QualityIndicator(templateQI.getName());
			for (String groupName : templateQI.getGroupNames()) {
				AnalysisGroupDescriptor groupDescriptor = template.getAnalysisGroup(groupName);
				AnalysisGroup group = new AnalysisGroup(groupDescriptor.getName());
				for (ConfigurationItemBase item : groupDescriptor.getConfigurationItems()) {
					group.setOptionValue(item.getName(), getItemValue(item));
				}
				// Groups with no option values and indicators with no groups are dropped, so the
				// profile holds no empty containers.
				if (!group.getOptionNames().isEmpty()) {
					qualityIndicator.addGroup(group);
				}
			}
			if (!qualityIndicator.getGroups().isEmpty()) {
				profile.addQualityIndicator(qualityIndicator);
			}
		}
	}

	/** Returns the current value of the given item. */
	public static String getItemValue(ConfigurationItemBase item) {
		if (item instanceof FindingDescriptor) {
			// Findings store their enablement name, metrics "true" or "false", options their
			// string form; any other item yields null.
			return ((FindingDescriptor) item).getEnablement().name();
		} else if (item instanceof MetricDescriptor) {
			return String.valueOf(((MetricDescriptor) item).isMetricEnabled());
		} else if (item instanceof ConfigOptionDescriptorBase) {
			return ((ConfigOptionDescriptorBase) item).retrieveValueAsString();
		}
		return null;
	}

	/** Inserts a default analysis profile for each language if no analysis profiles are present. */
	public static void createDefaultAnalysisProfiles(SchemaAwareStorageSystem schemaAwareGlobalPartition, Logger logger)
			throws StorageException {
		AnalysisProfileIndex profileIndex = schemaAwareGlobalPartition.openGlobalIndex(AnalysisProfileIndex.class,
				null);
		// Only an empty profile index gets the defaults, so existing installations never get a
		// default profile added or overwritten, even for a newly licensed language.
		if (!profileIndex.getAllKeys().isEmpty()) {
			return;
		}
		PermissionIndex permissionIndex = schemaAwareGlobalPartition.openGlobalIndex(PermissionIndex.class, null);
		UserGroup viewGroup = UserGroupUtils.getOrCreateUserGroup(schemaAwareGlobalPartition,
				DEFAULT_PROFILE_VIEW_GROUP_NAME);

		for (ELanguage language : getLicensedLanguages()) {
			// Names follow "<readable language name> (default)"; the same name is the index key
			// and the permission key.
			String profileName = language.getReadableName() + " (default)";
			Set<ELanguage> activeLanguage = CollectionUtils.asHashSet(language);
			Set<EAnalysisTool> tools = collectInternalTools(language);
			AnalysisProfile profile = new AnalysisProfile(profileName, activeLanguage, tools);
			try {
				ConfigurationTemplate template = ConfigRegistry.getInstance()
						.createConfigurationTemplate(activeLanguage, tools, schemaAwareGlobalPartition);
				createQualityIndicators(profile, template);
				createGlobalOptions(profile, template);
			} catch (ProjectConfigurationException e) {
				logger.fatal("Error creating analysis profile for " + language.getReadableName(), e);
			}
			profileIndex.setValue(profileName, profile);
			// Every default profile gets viewer access for the shared default viewer group, which
			// is created on first use.
			permissionIndex.changeBasicRoleAssignments(EBasicPermissionScope.ANALYSIS_PROFILES, profileName,
					new RoleChange(viewGroup, EBasicRole.VIEWER.getReadableName()));
		}
	}

	/** Returns the default tools for the given language */
	/* package */ static Set<EAnalysisTool> collectInternalTools(ELanguage language) {
		Set<EAnalysisTool> tools = new HashSet<>();
		for (EAnalysisTool tool : EAnalysisTool.getAllToolsFor(language)) {
			// Only tools enabled by default go into a default profile.
			if (tool.isEnabledByDefault()) {
				tools.add(tool);
			}
		}
		return tools;
	}

	/**
	 * Returns true if the given element is enabled in this profile.
	 */
	public static boolean isMetricEnabledInProfile(AnalysisProfile profile, String analysisGroup,
			String metricName) {
		String option = getOptionValue(profile, analysisGroup, metricName);
		if (option == null) {
			return false;
		}
		// Surrounding whitespace is ignored, and only the exact lowercase "true" counts as
		// enabled.
		return option.trim().equals(Boolean.TRUE.toString());
	}

	/**
	 * Returns the option configured for the given analysis group and option name in this profile
	 * or null if that group or option does not exist.
	 */
	public static String getOptionValue(AnalysisProfile profile, String analysisGroupName, String optionName) {
		AnalysisGroup group = getAnalysisGroup(profile, analysisGroupName);
		if (group != null) {
			return group.getOptionValue(optionName);
		}
		return null;
	}

	/**
	 * Returns true if the given analysis group is enabled in this profile.
	 */
	public static boolean isAnalysisGroupEnabled(AnalysisProfile profile, String groupName) {
		return getAnalysisGroup(profile, groupName) != null;
	}

	/**
	 * Returns an analysis group for the given profile or null if that group does not exist.
	 */
	public static AnalysisGroup getAnalysisGroup(AnalysisProfile profile, String groupName) {
		// Group names are matched across all indicators; if a name occurs more than once, which
		// match is returned is not fixed.
		return profile.getQualityIndicators().stream()
				.flatMap(indicator -> indicator.getGroups().stream())
				.filter(group -> group.getName().equals(groupName))
				.findAny()
				.orElse(null);
	}

	private static void validateAndInsertAnalysisProfile(AnalysisProfileIndex analysisProfileIndex,
			SpecificationLoader loader, SchemaAwareStorageSystem globalStorageSystem,
			AnalysisProfile analysisProfile) throws InternalServiceException {
		try {
			ProjectValidationUtils.validateAnalysisProfile(loader, analysisProfile, globalStorageSystem);
			analysisProfileIndex.setValue(analysisProfile.getName(), analysisProfile);
		} catch (StorageException e) {
			throw new InternalServiceException(
					"Storage error during creation of analysis profile: " + e.getMessage(), e);
		}
	}

	private static AnalysisProfile deserializeAnalysisProfile(byte[] data) {
		return MelnevoVersionContainer.fromXml(data, AnalysisProfile.class, EAnalysisProfileVersion.CURRENT_VERSION,
				"analysis profile");
	}

	/** Creates a new analysis profile based on the given serialized data. */
	public static AnalysisProfile createAnalysisProfile(byte[] data, AnalysisProfileIndex analysisProfileIndex,
			SpecificationLoader loader, SchemaAwareStorageSystem globalStorageSystem) throws ServiceException {

		AnalysisProfile analysisProfile = deserializeAnalysisProfile(data);
		// A null deserialization result is returned as is and nothing is validated or stored.
		if (analysisProfile != null) {
			validateAndInsertAnalysisProfile(analysisProfileIndex, loader, globalStorageSystem, analysisProfile);
		}

		return analysisProfile;
	}

	/**
	 * Creates a new analysis profile based on the given serialized data. The caller needs to have
	 * corresponding {@link EGlobalPermission#CREATE_ANALYSIS_PROFILES} or
	 * {@link EBasicPermission#EDIT} permissions.
	 */
	public static AnalysisProfile createAnalysisProfileWithPermissionCheck(byte[] data,
			AnalysisProfileIndex analysisProfileIndex, SpecificationLoader loader,
			ServicePermissions permissions, SchemaAwareStorageSystem globalStorageSystem)
			throws ServiceException, StorageException {

		AnalysisProfile analysisProfile = deserializeAnalysisProfile(data);
		// Unlike createAnalysisProfile, a null deserialization result is not handled here and
		// fails on this call.
		String analysisProfileName = analysisProfile.getName();

		AnalysisProfile existingAnalysisProfile = analysisProfileIndex.getValue(analysisProfileName);

		// Creating a new name needs the global create permission; overwriting an existing profile
		// needs edit permission on that profile.
		if (existingAnalysisProfile == null) {
			permissions.checkGlobalPermission(EGlobalPermission.CREATE_ANALYSIS_PROFILES);
		} else {
			permissions.checkBasicPermission(EBasicPermissionScope.ANALYSIS_PROFILES, analysisProfileName,
					EBasicPermission.EDIT);
		}

		// Validation comes before storing, so a profile that fails validation is never written.
		validateAndInsertAnalysisProfile(analysisProfileIndex, loader, globalStorageSystem, analysisProfile);
		return analysisProfile;
	}

	/** Returns a sorted list of supported languages by the current system configuration. */
	public static List<ELanguage> getSupportedLanguages() {
		List<ELanguage> languages = new ArrayList<>();
		for (ELanguage language : IndexBasedAnalysisConstants.SUPPORTED_LANGUAGES) {
			languages.add(language);
		}
		// Sorts by the enum's declaration order, not by readable name.
		Collections.sort(languages);
		return languages;
	}

	/**
	 * Returns a sorted list of languages supported by the current system configuration and
	 * licensed.
	 */
	public static List<ELanguage> getLicensedLanguages() {
		List<ELanguage> languages = new ArrayList<>();
		for (ELanguage language : IndexBasedAnalysisConstants.SUPPORTED_LANGUAGES) {
			// Languages must be both supported and licensed; with none licensed, no default
			// profiles are created.
			if (LicenseManager.getInstance().isLicensed(language)) {
				languages.add(language);
			}
		}
		Collections.sort(languages);
		return languages;
	}

	/**
	 * Updates the {@link AnalysisProfile} of the given project. Returns the current analysis
	 * profile
	 */
	public static AnalysisProfile updateAnalysisProfile(AnalysisProfileIndex analysisProfileIndex,
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {

		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);

		AnalysisProfile oldProjectAnalysisProfile = projectConfiguration.getEmbeddedProfile();
		if (oldProjectAnalysisProfile == null) {
			throw new InternalServerErrorException(
					"No analysis profile stored in project meta index for project: " + projectConfiguration.getId());
		}

		// The project holds a copy of the profile; it is refreshed from the global index by name,
		// and a profile deleted or renamed since then makes the update fail.
		AnalysisProfile currentProfile = analysisProfileIndex.getValue(oldProjectAnalysisProfile.getName());
		if (currentProfile == null) {
			throw new InternalServerErrorException(
					"No analysis profile with the name '" + oldProjectAnalysisProfile.getName() + "' exists. " +
							"Can't update.");
		}

		projectConfiguration.setEmbeddedProfile(currentProfile);
		projectMetaIndex.setValue(projectConfiguration, ProjectConfiguration.class);
		return currentProfile;
	}

	/**
	 * Synchronizes the analysis groups of the given analysis profile with the configuration in the
	 * configuration template. Returns Set of analysis group names that are no longer used.
	 */
	public static Set<String> synchronizeAnalysisGroups(ConfigurationTemplate template,
			AnalysisProfile analysisProfile, SchemaAwareStorageSystem globalStorageSystem)
			throws ProjectConfigurationException {
		ConfigurationTemplate previousTemplate = getTemplateForProfile(analysisProfile, globalStorageSystem);
		Map<String, AnalysisGroup> analysisGroups = getAnalysisGroups(analysisProfile);

		Set<String> unusedAnalysisGroups = new HashSet<>();
		for (AnalysisGroupDescriptor analysisGroupDescriptor : template.getAnalysisGroups()) {
			AnalysisGroup analysisGroup = analysisGroups.get(analysisGroupDescriptor.getName());
			if (analysisGroup != null) {
				synchronizeAnalysisGroup(template, analysisProfile, analysisGroupDescriptor, analysisGroup);
			} else if (previousTemplate.getAnalysisGroup(analysisGroupDescriptor.getName()) != null) {
				unusedAnalysisGroups.add(analysisGroupDescriptor.getName());
			}
		}
		return unusedAnalysisGroups;
	}

	/** Returns a {@link ConfigurationTemplate} for the languages and tools of the given profile. */
	public static ConfigurationTemplate getTemplateForProfile(AnalysisProfile analysisProfile,
			SchemaAwareStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		return ConfigRegistry.getInstance().createConfigurationTemplate(analysisProfile.getLanguages(),
				analysisProfile.getTools(), globalStorageSystem);
	}

	/** Collects all analysis groups configured in the given analysis profile. */
	private static Map<String, AnalysisGroup> getAnalysisGroups(AnalysisProfile analysisProfile) {
		Map<String, AnalysisGroup> result = new HashMap<>();
		for (QualityIndicator qualityIndicator : analysisProfile.getQualityIndicators()) {
			for (AnalysisGroup group : qualityIndicator.getGroups()) {
				// When two indicators hold a group of the same name, the one visited last wins.
				result.put(group.getName(), group);
			}
		}
		return result;
	}

	/**
	 * Synchronizes an analysis group by taking over the group to its representation in the
	 * configuration template
	 */
	public static void synchronizeAnalysisGroup(ConfigurationTemplate template, AnalysisProfile analysisProfile,
			AnalysisGroupDescriptor analysisGroupDescriptor, AnalysisGroup analysisGroup)
			throws ProjectConfigurationException {
		initDefaults(analysisGroupDescriptor, analysisGroup);
		QualityIndicator qualityIndicator = getQualityIndicator(analysisProfile, analysisGroup);
		QualityIndicatorTemplate qualityIndicatorTemplate = getQualityIndicatorTemplate(template,
				analysisGroupDescriptor);
		// The template is re-homed only when the group sits under no indicator template or under
		// one named differently from the profile's indicator; the group is first removed from its
		// old template so it ends up listed under exactly one indicator template.
		if (qualityIndicatorTemplate == null || !qualityIndicator.getName().equals(qualityIndicatorTemplate.getName())) {
			if (qualityIndicatorTemplate != null) {
				qualityIndicatorTemplate.removeGroups(Collections.singleton(analysisGroup.getName()));
			}
			template.getOrCreateQualityIndicatorTemplate(qualityIndicator.getName()).addGroup(analysisGroupDescriptor);
		}
	}

	/** Returns the {@link QualityIndicatorTemplate} matching the analysis group. */
	private static QualityIndicatorTemplate getQualityIndicatorTemplate(ConfigurationTemplate template,
			AnalysisGroupDescriptor analysisGroupDescriptor) {
		for (QualityIndicatorTemplate qualityIndicator : template.getQualityIndicators()) {
			if (qualityIndicator.getGroupNames().contains(analysisGroupDescriptor.getName())) {
				return qualityIndicator;
			}
		}
		return null;
	}

	/** Returns the {@link QualityIndicator} that contains the given analysis group. */
	private static QualityIndicator getQualityIndicator(AnalysisProfile profile, AnalysisGroup analysisGroup) {
		for (QualityIndicator qualityIndicator : profile.getQualityIndicators()) {
			// Uses the group's equality, so the group must come from this same profile;
			// CCSMAssert.fail is expected to throw, so the null return is only a formality.
			if (qualityIndicator.getGroups().contains(analysisGroup)) {
				return qualityIndicator;
			}
		}
		CCSMAssert.fail("Did not find quality indicator for " + analysisGroup);
		return null;
	}

	/** Inits the defaults of the given configuration items. */
	public static void initDefaults(AnalysisGroupDescriptor analysisGroupDescriptor, AnalysisGroup analysisGroup)
			throws ProjectConfigurationException {
		List<ConfigurationItemBase> configItems = analysisGroupDescriptor.getConfigurationItems();
		for (ConfigurationItemBase configItem : configItems) {
			adoptValue(analysisGroup, configItem, analysisGroupDescriptor);
		}
	}

	/**
	 * Adopt the value for the given configuration item from the old configurable object. In case
	 * the old configurable object does not have the value and the configuration item is a finding
	 * we will set it to OFF. For each new configOptionDescriptor this will cause the default value
	 * to be set.
	 */
	private static void adoptValue(ConfigurableObjectBase configurableObject, ConfigurationItemBase configurationItem,
			AnalysisGroupDescriptor analysisGroupDescriptor) throws ProjectConfigurationException {
		// A stored value wins over the template default; for option descriptors it also becomes
		// the default, so resetting later restores the profile's value rather than the template's.
		String optionValue = configurableObject.getOptionValue(configurationItem.getName());
		if (optionValue != null) {
			configurationItem.setValue(optionValue);
			if (configurationItem instanceof ConfigOptionDescriptorBase) {
				((ConfigOptionDescriptorBase) configurationItem).setValueAndDefaultValue(optionValue);
			}
		} else if (configurationItem instanceof FindingDescriptor) {
			FindingDescriptor findingDescriptor = (FindingDescriptor) configurationItem;
			findingDescriptor.setValue(EFindingEnablement.OFF.toString());
			// Quality indicator options and global options pass a null descriptor, so they are
			// adopted without being recorded as unconfigured checks.
			if (analysisGroupDescriptor != null) {
				analysisGroupDescriptor.addUnconfiguredCheck(findingDescriptor.getName());
			}
		}
	}

	/**
	 * Initializes a template with the configuration of the given {@link AnalysisProfile}.
	 */
	public static void initDefaultsFromProfile(ConfigurationTemplate template, AnalysisProfile analysisProfile,
			SchemaAwareStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		// The order matters: groups are re-homed to their indicators first, then indicators are
		// added and pruned using the unused group names, then global options are taken over.
		Set<String> unusedAnalysisGroups = synchronizeAnalysisGroups(template, analysisProfile, globalStorageSystem);
		synchronizeQualityIndicators(template, analysisProfile, unusedAnalysisGroups);
		initGlobalOptions(template, analysisProfile);
	}

	/**
	 * Synchronizes the quality indicators of the given {@link ConfigurationTemplate} with the given
	 * {@link AnalysisProfile}.
	 */
	public static void synchronizeQualityIndicators(ConfigurationTemplate template,
			AnalysisProfile analysisProfile, Set<String> unusedAnalysisGroups) throws ProjectConfigurationException {
		// Indicators present only in the profile are registered first, so the loop below also
		// visits them and can prune them if they end up with no groups.
		addAdditionalQualityIndicators(template, analysisProfile);

		Map<String, QualityIndicator> qualityIndicatorsByName = new HashMap<>();
		for (QualityIndicator qualityIndicator : analysisProfile.getQualityIndicators()) {
			qualityIndicatorsByName.put(qualityIndicator.getName(), qualityIndicator);
		}

		Collection<String> emptyQualityIndicatorTemplates = new HashSet<>();
		for (QualityIndicatorTemplate qualityIndicatorTemplate : template.getQualityIndicators()) {
			QualityIndicator qualityIndicator = qualityIndicatorsByName.get(qualityIndicatorTemplate.getName());
			if (qualityIndicator != null) {
				adoptAdditionalAnalysisGroups(template, qualityIndicatorTemplate, qualityIndicator);
				for (ConfigOptionDescriptorBase option : qualityIndicatorTemplate.getOptions()) {
					adoptValue(qualityIndicator, option, null);
				}
			}
			// Pruning runs for every indicator template, including those the profile does not
			// know, so an indicator whose groups were all unused disappears from the template.
			qualityIndicatorTemplate.removeGroups(unusedAnalysisGroups);
			if (qualityIndicatorTemplate.getGroupNames().isEmpty()) {
				emptyQualityIndicatorTemplates.add(qualityIndicatorTemplate.getName());
			}
		}
		// Names are collected and removed after the loop so the template's indicator list is not
		// changed while it is being iterated.
		template.removeQualityIndicatorTemplates(emptyQualityIndicatorTemplates);
	}

	/**
	 * Adds analysis groups to the quality indicator template that are present in the quality
	 * indicator but not in the quality indicator template.
	 */
	private static void adoptAdditionalAnalysisGroups(ConfigurationTemplate template,
			QualityIndicatorTemplate qualityIndicatorTemplate, QualityIndicator qualityIndicator)
			throws ProjectConfigurationException {
		for (AnalysisGroup analysisGroup : qualityIndicator.getGroups()) {
			if (qualityIndicatorTemplate.getGroupNames().contains(analysisGroup.getName())) {
				continue;
			}
			AnalysisGroupDescriptor analysisGroupDescriptor = template.getAnalysisGroup(analysisGroup.getName());
			if (analysisGroupDescriptor != null) {
				qualityIndicatorTemplate.addGroup(analysisGroupDescriptor);
				initDefaults(analysisGroupDescriptor, analysisGroup);
			}
		}
	}

	/**
	 * Adds quality indicators to the template that are present in the analysis profile but not in
	 * the template.
	 */
	private static void addAdditionalQualityIndicators(ConfigurationTemplate template,
			AnalysisProfile analysisProfile) {
		for (QualityIndicator qualityIndicator : analysisProfile.getQualityIndicators()) {
			if (template.getQualityIndicator(qualityIndicator.getName()) != null) {
				continue;
			}
			List<AnalysisGroup> analysisGroups = qualityIndicator.getGroups();
			QualityIndicatorTemplate qualityIndicatorTemplate = new QualityIndicatorTemplate(
					qualityIndicator.getName(), new AnalysisGroupDescriptor[0]);
			for (AnalysisGroup analysisGroup : analysisGroups) {
				AnalysisGroupDescriptor analysisGroupDescriptor = template
						.getAnalysisGroup(analysisGroup.getName());
				if (analysisGroupDescriptor != null) {
					qualityIndicatorTemplate.addGroup(analysisGroupDescriptor);
				}
			}
			template.registerQualityIndicatorTemplate(qualityIndicatorTemplate);
		}
	}

	/** Inits the global options based on the analysis profile. */
	private static void initGlobalOptions(ConfigurationTemplate template, AnalysisProfile analysisProfile)
			throws ProjectConfigurationException {
		List<ConfigOptionDescriptorBase> globalOptions = template.getGlobalOptions();
		for (ConfigOptionDescriptorBase globalOption : globalOptions) {
			adoptValue(analysisProfile, globalOption, null);
		}
	}

	/** Returns the findings descriptors for the given group in the configuration template */
	public static List<FindingDescriptor> getFindingsDescriptors(AnalysisGroup group,
			ConfigurationTemplate template) {
		AnalysisGroupDescriptor groupDescriptor = template.getAnalysisGroup(group.getName());
		// Expects the group to exist in the template; an unknown group name fails here.
		return CollectionUtils.filterAndMap(groupDescriptor.getConfigurationItems(),
				FindingDescriptor.class::isInstance, FindingDescriptor.class::cast);
	}

	/**
	 * Returns the analysis tool, based on which analysis groups are executed. If there is no finding, returns
	 * Melnevo.
	 */
	public static EAnalysisTool getAnalysisTool(AnalysisGroup group, ConfigurationTemplate template) {
		List<FindingDescriptor> findingsDescriptors = getFindingsDescriptors(group, template);
		if (CollectionUtils.isNullOrEmpty(findingsDescriptors)) {
			return EAnalysisTool.MELNEVO;
		}
		// All findings of a group are taken to come from one tool, so the first decides; a group
		// without findings is reported as MELNEVO.
		return findingsDescriptors.get(0).getTool();
	}

	/** Returns the currently supported languages by the given project. */
	public static Set<ELanguage> getSupportedLanguages(MetaIndex projectMetaIndex) throws StorageException {
		ProjectConfiguration configuration = projectMetaIndex.getValue(ProjectConfiguration.class);
		AnalysisProfile profile = configuration.getEmbeddedProfile();
		if (profile == null) {
			// A project with no embedded profile reports no languages instead of failing.
			return Collections.emptySet();
		}
		return profile.getLanguages();
	}

	public static AnalysisProfile getAnalysisProfile(IndexLayer indexLayer, String projectId) throws StorageException {
		return ProjectConfigurationUtils.getProjectConfiguration(projectId, indexLayer).getEmbeddedProfile();
	}

}
