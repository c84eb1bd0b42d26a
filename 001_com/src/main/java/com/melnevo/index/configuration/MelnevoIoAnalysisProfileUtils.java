/*
 * Seeds a global analysis profile for melnevo.io once and lets provisioned users view it.
 * createAnalysisProfile opens the global profile index and returns at once if a profile with the
 * fixed name is already stored. Otherwise it builds the profile with buildAnalysisProfile, stores
 * it, and assigns the viewer role on that profile name to the "Provisioned Users" group, creating
 * the group if needed. buildAnalysisProfile gathers the internal tools of every supported language
 * and asks the registry for a matching configuration template. It then drops the disabled quality
 * indicators and fills the profile's indicators and global options from what is left.
 */
package com.melnevo.index.configuration;

import com.google.common.collect.ImmutableSet;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.RoleChange;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EBasicRole;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupUtils;

/**
 * Creates the default analysis profile for melnevo.io.
 */
public class MelnevoIoAnalysisProfileUtils {

    private static final Logger LOGGER = LogManager.getLogger();
    public static final String PROFILE_NAME = "Melnevo.io (default)";
    /**
     * These languages drive both the tool collection and the template, so adding a language here
     * also brings in its internal tools and their options.
     */
    private static final Set<ELanguage> SUPPORTED_LANGUAGES = ImmutableSet.of(ELanguage.JAVA, ELanguage.CS, ELanguage.PYTHON, ELanguage.KOTLIN, ELanguage.SWIFT);
    /**
     * Matched by name against quality indicator templates; "Testing" is the name
     * TestCoverageConfiguration registers its coverage group under, so this profile offers no
     * coverage options.
     */
    private static final Set<String> DISABLED_QUALITY_INDICATORS = ImmutableSet.of("Testing", "Review");

    /**
     * Create the analysis profile for melnevo.io if it does not already exist.
     */
    public static void createAnalysisProfile(SchemaAwareStorageSystem schemaAwareGlobalPartition) throws StorageException {
        AnalysisProfileIndex profileIndex = schemaAwareGlobalPartition.openGlobalIndex(AnalysisProfileIndex.class, null);
        // The early return makes repeated calls do nothing: an existing profile is neither rebuilt
        // nor has its role assignment applied again.
        if (profileIndex.getValue(PROFILE_NAME) != null) {
            return;
        }

        try {
            AnalysisProfile profile = buildAnalysisProfile(schemaAwareGlobalPartition);
            profileIndex.setValue(PROFILE_NAME, profile);
        } catch (ProjectConfigurationException e) {
            // The exception is logged at fatal level and not rethrown, so control still reaches
            // the role assignment below even when no profile was stored.
            LOGGER.fatal("Error creating analysis profile " + PROFILE_NAME, e);
        }

        PermissionIndex permissionIndex = schemaAwareGlobalPartition.openGlobalIndex(PermissionIndex.class, null);
        UserGroup viewGroup = UserGroupUtils.getOrCreateUserGroup(schemaAwareGlobalPartition, "Provisioned Users");
        permissionIndex.changeBasicRoleAssignments(EBasicPermissionScope.ANALYSIS_PROFILES, PROFILE_NAME,
                new RoleChange(viewGroup, EBasicRole.VIEWER.getReadableName()));
    }

    private static AnalysisProfile buildAnalysisProfile(SchemaAwareStorageSystem schemaAwareGlobalPartition)
            throws ProjectConfigurationException {
        // Tools of all languages are merged into one set, so a tool shared by several languages
        // appears once.
        Set<EAnalysisTool> tools = SUPPORTED_LANGUAGES.stream()
                .map(AnalysisProfileUtils::collectInternalTools)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
        AnalysisProfile profile = new AnalysisProfile(PROFILE_NAME, SUPPORTED_LANGUAGES, tools);

        ConfigurationTemplate template = ConfigRegistry.getInstance()
                .createConfigurationTemplate(SUPPORTED_LANGUAGES, tools, schemaAwareGlobalPartition);

        // Removal must happen before createQualityIndicators below, so that options of the dropped
        // indicators never reach the profile.
        template.removeQualityIndicatorTemplates(DISABLED_QUALITY_INDICATORS);

        AnalysisProfileUtils.createQualityIndicators(profile, template);
        AnalysisProfileUtils.createGlobalOptions(profile, template);
        return profile;
    }
}
