package com.melnevo.core.migration.migrators;

import com.fasterxml.jackson.databind.node.NullNode;

/**
 * Updates the assessment pie charts to the new assessment classification by inserting the
 * parameter "Assessment Thresholds" where it is missing. It is inserted unset ({@code null}), so
 * that the thresholds of the metric apply.
 */
public class MigrateVersion11AssessmentPieCharts extends DashboardWidgetMigratorBase {

	/** Id of the assessment pie chart widget. */
	private static final String ASSESSMENT_PIE_CHART_WIDGET_ID = "assessment-pie-chart";

	/** Name of the inserted parameter. */
	private static final String ASSESSMENT_THRESHOLDS_PARAMETER = "Assessment Thresholds";

	/** Returns the dashboard (descriptor XML or JSON) with the thresholds inserted. */
	public static String insertAssessmentThresholds(String content) {
		return migrateWidgetsLeniently(content, widget -> {
			// Names are matched ignoring case. An existing "assessment thresholds" is kept with
			// its value, even if that value is set; only a missing parameter is inserted.
			if (findParameterName(widget, ASSESSMENT_THRESHOLDS_PARAMETER) == null) {
				// NullNode makes the parameter present but unset.
				widget.set(ASSESSMENT_THRESHOLDS_PARAMETER, NullNode.getInstance());
			}
		}, ASSESSMENT_PIE_CHART_WIDGET_ID);
	}
}
