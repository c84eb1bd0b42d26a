/*
 * Lists the stable versions of the stored dashboard template descriptor format in declaration
 * order, and gives each version a migrate step that rewrites the XML of a stored value. Each step
 * hands the XML to a dashboard migrator, so templates receive the same rewrites as dashboards.
 * CURRENT_VERSION is the last declared constant, so appending a new constant at the end makes it
 * current, and constants must never be reordered.
 */
package com.melnevo.index.dashboard.templates;

import com.melnevo.core.migration.IXmlFileVersion;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.migrators.DashboardMigratorBase;
import com.melnevo.core.migration.migrators.MigrateVersion11AssessmentPieCharts;
import com.melnevo.core.migration.migrators.MigrateVersion14Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion27NumberOfFindingsMetricName;
import com.melnevo.core.migration.migrators.MigrateVersion38Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion40Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion8Dashboards;

/**
 * All versions of the dashboard template descriptor format which are stable and hence should be kept backward
 * compatible.
 */
public enum EDashboardTemplateDescriptorVersion implements IXmlFileVersion<DashboardTemplateDescriptor> {
	/** The very first dashboard template descriptor version (This was the initial version). */
	DASHBOARD_TEMPLATE_DESCRIPTOR_VERSION_1 {
		// Version 1 is the starting format, so there is nothing to migrate into it.
		@Override
		public String migrate(String valueXml) throws MigrationException {
			// Any call on the first version fails with a MigrationException rather than returning
			// unchanged XML.
			throw new MigrationException("Can not migrate very first version!");
		}
	},

	/** DashboardTemplateDescriptor version 2 */
	DASHBOARD_TEMPLATE_DESCRIPTOR_VERSION_2 {
		@Override
		public String migrate(String valueXml) {
			// Rewrites the findings summary widgets through a static routine of the version 8
			// dashboard migrator.
			return MigrateVersion8Dashboards.updateFindingsSummaryWidgets(valueXml);
		}
	},

	/** DashboardTemplateDescriptor version 3 */
	DASHBOARD_TEMPLATE_DESCRIPTOR_VERSION_3 {
		@Override
		public String migrate(String valueXml) {
			return MigrateVersion11AssessmentPieCharts.insertAssessmentThresholds(valueXml);
		}
	},

	/** DashboardTemplateDescriptor version 4 */
	DASHBOARD_TEMPLATE_DESCRIPTOR_VERSION_4 {
		@Override
		public String migrate(String valueXml) {
			// A new migrator instance is created on every call, so no state is carried over
			// between migrated values.
			return new MigrateVersion14Dashboards().migrate(valueXml);
		}
	},

	/** DashboardTemplateDescriptor version 5 */
	DASHBOARD_TEMPLATE_DESCRIPTOR_VERSION_5 {
		@Override
		public String migrate(String valueXml) {
			return new MigrateVersion27NumberOfFindingsMetricName().migrate(valueXml);
		}
	},

	/** DashboardTemplateDescriptor version 6 */
	DASHBOARD_TEMPLATE_DESCRIPTOR_VERSION_6 {
		@Override
		public String migrate(String valueXml) throws MigrationException {
			// Unlike versions 2 to 5, this step and the next may throw MigrationException.
			return MigrateVersion38Dashboards.migrateXml(valueXml);
		}
	},

	/** DashboardTemplateDescriptor version 7 */
	DASHBOARD_TEMPLATE_DESCRIPTOR_VERSION_7 {
		@Override
		public String migrate(String valueXml) throws MigrationException {
			// The time parameter format update is passed as a function, which the helper applies
			// to the JSON held inside the descriptor XML.
			return DashboardMigratorBase.migrateJsonInDescriptorXml(valueXml,
					MigrateVersion40Dashboards::updateTimeParameterValueFormat);
		}

	};

	/** The most recent dashboard template descriptor version. */
	@SuppressWarnings("hiding")
	public static final EDashboardTemplateDescriptorVersion CURRENT_VERSION = EDashboardTemplateDescriptorVersion
			.values()[EDashboardTemplateDescriptorVersion.values().length - 1];
}
