package com.melnevo.index.dashboard;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.dashboard.templates.DashboardTemplateDescriptor;
import com.melnevo.index.dashboard.templates.DashboardTemplateIndex;
import com.melnevo.index.dashboard.templates.EDashboardTemplateDescriptorVersion;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility class with static methods for dashboard handling.
 */
public class DashboardUtils {
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Used as the display name of the file kind when parsing template XML.
	 */
	public static final String DASHBOARD_DESCRIPTOR = "dashboard descriptor";

	/** Saves a dashboard template defined by the given XML and returns its qualified name. */
	public static String saveDashboardTemplate(String templateXML, SchemaAwareStorageSystem schemaAwareStorageSystem) throws StorageException {
		// Parsing goes through the version container, so older template XML is migrated up to the
		// current version before use.
		DashboardTemplateDescriptor templateDescriptor = MelnevoVersionContainer.fromXml(templateXML, DashboardTemplateDescriptor.class,
				EDashboardTemplateDescriptorVersion.CURRENT_VERSION,
				DASHBOARD_DESCRIPTOR);

		String qualifiedName = templateDescriptor.getQualifiedName();
		DashboardTemplateIndex dashboardTemplateIndex = schemaAwareStorageSystem.openGlobalIndex(DashboardTemplateIndex.class, null);
		// An existing template with the same qualified name is overwritten.
		dashboardTemplateIndex.setValue(qualifiedName, templateDescriptor);

		return templateDescriptor.getQualifiedName();
	}

	/**
	 * Extracts project names from the dashboard descriptor serialized as JSON and returns them in a set. Do not forget
	 * to check for project access in front-end methods displaying those names since we do not do any access checks here.
	 */
	public static Set<String> extractProjectNamesFromDashboard(String dashboardDescriptorJson) {
		JsonNode descriptor;
		try {
			descriptor = JsonUtils.deserializeFromJson(dashboardDescriptorJson);
		} catch (SolmeRioException e) {
			// A malformed descriptor yields no projects instead of failing, so storing or removing
			// a dashboard still proceeds.
			LOGGER.error("Could not extract projects from dashboard, error during JSON deserialization of dashboard", e);
			return Collections.emptySet();
		}
		Set<String> projectNames = new HashSet<>();

		JsonNode widgets = descriptor.get("widgets");
		// Widget parameter keys appear either capitalized or lowercase, so each lookup tries both
		// spellings.
		for (JsonNode widget : widgets) {
			JsonUtils.getWithCapitalizedOrLowercaseKey(widget, "path")
					.ifPresent(pathParameterValue -> projectNames.add(pathParameterValue.get("project").asText()));

			// Each additional path is expected to carry a project entry; the get on the optional
			// throws if one lacks it.
			JsonUtils.getWithCapitalizedOrLowercaseKey(widget, "Additional paths").ifPresent(pathListParameterValue ->
					pathListParameterValue.forEach(additionalPath ->
							projectNames.add(JsonUtils.getWithCapitalizedOrLowercaseKey(additionalPath, "project").get().asText())));

			JsonUtils.getWithCapitalizedOrLowercaseKey(widget, "Project")
					.ifPresent(projectParameterValue -> {
						// we have to check for null before calling asText because
						// this will also return "null" when the project parameter is set to null
						if (!projectParameterValue.isNull()) {
							projectNames.add(projectParameterValue.asText());
						}
					});
		}

		// Widgets with an unset project contribute empty names, which would otherwise create keys
		// with no project part.
		projectNames.removeIf(StringUtils::isEmpty);

		return projectNames;
	}

	/**
	 * Stores the dashboard descriptor to the dashboard index and updates the project dashboard mapping index
	 * accordingly.<br>
	 * Deals with storing the serialized descriptor as well as updating the mapping index.
	 */
	public static void storeDashboardInIndexes(String qualifiedName, DashboardDescriptor descriptor,
			DashboardIndex dashboardIndex, ProjectDashboardsMappingIndex projectDashboardsMappingIndex,
			DashboardDescriptor oldDashboard) throws StorageException {
		// The descriptor is stored first; the mapping index is then rewritten from the old and new
		// contents.
		dashboardIndex.storeDashboard(qualifiedName, descriptor);
		if (oldDashboard != null) {
			// All old mappings are removed before the new ones are added, so projects dropped from
			// the dashboard lose their mapping while kept ones are re-added.
			Set<String> projectsReferencedInOldDashboard = extractProjectNamesFromDashboard(oldDashboard.descriptorJSON);
			projectDashboardsMappingIndex.removeMappings(qualifiedName, projectsReferencedInOldDashboard);
		}
		Set<String> projectsReferencedInNewDashboard = extractProjectNamesFromDashboard(descriptor.descriptorJSON);
		projectDashboardsMappingIndex.addProjectDashboardMappings(qualifiedName, projectsReferencedInNewDashboard);
	}

	/** Removes the given dashboard from the dashboardIndex and updates the mapping index accordingly. */
	public static void removeDashboardFromIndexes(String qualifiedDashboardName, DashboardIndex dashboardIndex,
			ProjectDashboardsMappingIndex projectDashboardMappingIndex) throws StorageException {
		// Both indexes are updated so no mapping keeps pointing at a removed dashboard.
		dashboardIndex.removeDashboard(qualifiedDashboardName);
		projectDashboardMappingIndex.removeMappingsForDashboard(qualifiedDashboardName);
	}

}
