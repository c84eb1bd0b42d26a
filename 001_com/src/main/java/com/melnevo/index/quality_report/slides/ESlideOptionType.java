/*
 * Lists the input kinds a slide parameter can declare through its SlideParameter type attribute;
 * each slide's parameter fields pick one, and the enum is exported to TypeScript.
 */
package com.melnevo.index.quality_report.slides;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@ExportToTypeScript
public enum ESlideOptionType {
	STRING,
	MULTILINE_STRING,
	NUMERIC_OR_ASSESSMENT_METRIC,
	TREND_CHART_METRIC,
	THRESHOLD_PROFILE_METRIC,
	METRIC_OVERRIDE,
	PROJECT_BRANCH_PATH,
	TASK_STATUSES,
	COMMENTS,
	PROJECT,
	IMAGE_UPLOAD,
	SINGLE_FINDING,
	MULTISELECT,
	MULTISELECT_SYSTEM_QUALITY_OVERVIEW,
	MULTISELECT_TASKS,
	BOOLEAN,
	ASSESSMENT_METRIC,
	ONE_OF_ENUM_SELECTION,
	TASK_TAGS,
	CODE_RANGE,
	COLOR,
	SIZE
}
