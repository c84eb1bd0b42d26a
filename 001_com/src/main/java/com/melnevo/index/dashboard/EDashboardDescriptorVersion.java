package com.melnevo.index.dashboard;

import com.melnevo.core.migration.IXmlFileVersion;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.migrators.DashboardMigratorBase;
import com.melnevo.core.migration.migrators.MigrateVersion11AssessmentPieCharts;
import com.melnevo.core.migration.migrators.MigrateVersion14Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion17Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion27NumberOfFindingsMetricName;
import com.melnevo.core.migration.migrators.MigrateVersion29Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion30Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion32Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion34Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion37Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion38Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion40Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion46Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion5Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion6Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion73Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion74Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion8Dashboards;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Versions of the dashboard descriptor file format. */
public enum EDashboardDescriptorVersion implements IXmlFileVersion<DashboardDescriptor> {

	/**
	 * The first version has no predecessor to migrate from, so reaching this migration is an
	 * error.
	 */
	VERSION_1_0_0 {
		@Override
		public String migrate(String content) throws MigrationException {
			throw new MigrationException("Can not migrate very first version!");
		}

	},

	/** Version that leaves the content unchanged. */
	DASHBOARD_DESCRIPTOR_VERSION_2 {
		// Kept as a no-op step so that the position of each later version in the enum order stays
		// unchanged.
		@Override
		public String migrate(String content) {
			return content;
		}
	},

	/** Fixes the id of the findings summary. */
	DASHBOARD_DESCRIPTOR_VERSION_3 {
		// Rewrites widget ids inside the JSON text directly, tolerating any number of spaces after
		// the colon.
		@Override
		public String migrate(String content) {
			return renameWidget(content, "findings-summary", "findings-summary-table");
		}

	},

	/** Updates the trend-list widget */
	DASHBOARD_DESCRIPTOR_VERSION_4 {
		@Override
		public String migrate(String content) {
			return MigrateVersion5Dashboards.replaceOldTrendFormat(content);
		}

	},

	/** Updates the trend widget */
	DASHBOARD_DESCRIPTOR_VERSION_5 {
		@Override
		public String migrate(String content) {
			return MigrateVersion6Dashboards.replaceOldTrendFormat(content);
		}

	},

	/**
	 * Updates findings summary widgets to contain updated IDs of the new
	 * grouping selectors and widget properties.
	 */
	DASHBOARD_DESCRIPTOR_VERSION_6 {
		@Override
		public String migrate(String content) {
			return MigrateVersion8Dashboards.updateFindingsSummaryWidgets(content);
		}

	},

	/** Updates pie charts to use the new assessment classification. */
	DASHBOARD_DESCRIPTOR_VERSION_7 {
		@Override
		public String migrate(String content) {
			return MigrateVersion11AssessmentPieCharts.insertAssessmentThresholds(content);
		}

	},

	/**
	 * Migrates findings list widgets to move the selection from inline
	 * parameters to dropdown parameters.
	 */
	DASHBOARD_DESCRIPTOR_VERSION_8 {
		@Override
		public String migrate(String content) {
			return new MigrateVersion14Dashboards().migrate(content);
		}

	},

	/**
	 * Migrates 'Environment' widget parameter to 'Location filter' widget
	 * parameter descriptor
	 */
	DASHBOARD_DESCRIPTOR_VERSION_9 {
		@Override
		public String migrate(String content) {
			return MigrateVersion17Dashboards.renameEnvironmentParameter(content);
		}
	},

	/** Renames the number of findings metric to finding-count */
	DASHBOARD_DESCRIPTOR_VERSION_10 {
		@Override
		public String migrate(String content) {
			return new MigrateVersion27NumberOfFindingsMetricName().migrate(content);
		}
	},

	/**
	 * Renames dashboard api parameters that didn't have the "Parameters"
	 * prefix before.
	 */
	DASHBOARD_DESCRIPTOR_VERSION_11 {
		@Override
		public String migrate(String content) {
			return MigrateVersion29Dashboards.replaceParameterNames(content);
		}
	},

	/**
	 * Unlike the neighbouring steps, this migration may fail with an exception on malformed XML.
	 */
	DASHBOARD_DESCRIPTOR_VERSION_12 {
		@Override
		public String migrate(String xml) throws MigrationException {
			return MigrateVersion30Dashboards.updateMetricsFilterConfigurationFromXML(xml);
		}
	},

	/** Renames an option used to toggle trend details on/off */
	DASHBOARD_DESCRIPTOR_VERSION_13 {
		@Override
		public String migrate(String content) {
			return MigrateVersion32Dashboards.changeShowDetailsOption(content);
		}
	},

	/**
	 * Adds the show-text parameter to all label widgets and migrates the
	 * existing parameters that control whether to show color, border, etc.
	 */
	DASHBOARD_DESCRIPTOR_VERSION_14 {
		@Override
		public String migrate(String content) {
			return MigrateVersion34Dashboards.updateLabelWidgetParameters(content);
		}
	},

	/**
	 * Replaces the "Text Size" edit-mode parameter with the "Text Format"
	 * parameter.
	 */
	DASHBOARD_DESCRIPTOR_VERSION_15 {
		@Override
		public String migrate(String content) {
			return MigrateVersion37Dashboards.updateLabelWidgetParameters(content);
		}
	},

	/**
	 * Updates Findings List and Findings Summary parameters because we
	 * deprecated the traffic light concept.
	 */
	DASHBOARD_DESCRIPTOR_VERSION_16 {
		// This step receives either a bare JSON descriptor or a descriptor XML, so it dispatches
		// on the first character after trimming whitespace.
		@Override
		public String migrate(String content) throws MigrationException {
			String trimmedContent = content.trim();
			MigrateVersion38Dashboards migration = new MigrateVersion38Dashboards();
			if (trimmedContent.startsWith("{")) {
				return migration.migrateDescriptorJSON(trimmedContent);
			} else if (trimmedContent.startsWith("<")) {
				return MigrateVersion38Dashboards.migrateXml(trimmedContent);
			} else {
				// Content starting with neither character is a failed assertion; if assertions are
				// disabled, the content passes through unchanged.
				CCSMAssert.fail("Dashboard content is neither a valid JSON nor a valid XML string:\n" + trimmedContent);
				return content;
			}
		}

	},

	/** Updates all time parameter value formats. */
	DASHBOARD_DESCRIPTOR_VERSION_17 {
		@Override
		public String migrate(String content) throws MigrationException {
			// The migration rewrites only the JSON embedded in the descriptor XML, leaving the
			// surrounding XML as it is.
			return DashboardMigratorBase.migrateJsonInDescriptorXml(content,
					MigrateVersion40Dashboards::updateTimeParameterValueFormat);
		}
	},

	/**
	 * Renames the 'Inactive Code' budget provider in incremental assessment
	 * charts to 'Incremental Uncovered Code'
	 */
	DASHBOARD_DESCRIPTOR_VERSION_18 {
		@Override
		public String migrate(String content) {
			return MigrateVersion46Dashboards.replaceParameterNames(content);
		}
	},

	/** Updates all 'Additional Paths' parameters that have missing properties. */
	DASHBOARD_DESCRIPTOR_VERSION_19 {
		@Override
		public String migrate(String content) throws MigrationException {
			return DashboardMigratorBase.migrateJsonInDescriptorXml(content,
					MigrateVersion73Dashboards::repairAdditionalPathsParameter);
		}
	},

	/**
	 * Removes the 'Hide Findings Created Before' parameter from the finding
	 * list widget.
	 */
	DASHBOARD_DESCRIPTOR_VERSION_20 {
		@Override
		public String migrate(String content) throws MigrationException {
			return DashboardMigratorBase.migrateJsonInDescriptorXml(content,
					MigrateVersion74Dashboards::removeHideFindingsCreatedBeforeStartParameter);
		}
	};

	/** The current version. */
	public static final EDashboardDescriptorVersion CURRENT_VERSION = values()[values().length - 1];

	/**
	 * Renames a widget with the given ID.
	 */
	private static String renameWidget(String content, String oldWidgetId, String newWidgetId) {
		// The old id is quoted so regex metacharacters in it match literally, and the new id is
		// quoted so "$" or "\" are not taken as group references.
		String oldPattern = "\"widget-id\": *\"" + Pattern.quote(oldWidgetId) + "\"";
		String replacement = "\"widget-id\": \"" + Matcher.quoteReplacement(newWidgetId) + "\"";
		return content.replaceAll(oldPattern, replacement);
	}
}
