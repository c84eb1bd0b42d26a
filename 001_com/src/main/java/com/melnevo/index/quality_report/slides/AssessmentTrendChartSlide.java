/*
 * Defines the assessment trend chart slide and its user-editable parameters; the slide reports
 * EReportSlide.ASSESSMENT_TREND as its type and produces the same TrendChartSlideResult used by
 * MetricTrendChartSlide. Each parameter field carries both a SlideParameter annotation, describing
 * how it is offered for editing, and a JsonProperty name under which it is serialized, so the two
 * must be kept in step when a field is renamed. getReferencedProjects reports the single project
 * named in projectBranchPath, or none while it is unset.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportSlideBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Displays a trend chart for an assessment metric.
 */
@ExportToTypeScript
@ReportSlide(userVisibleName = "Assessment Trend Chart", previewImageFileName = "assessment-trend-chart-slide.png")
public class AssessmentTrendChartSlide extends
		ReportSlideBase<AssessmentTrendChartSlide.AssessmentTrendChartSlideParameters,
				MetricTrendChartSlide.TrendChartSlideResult> {

	private static final long serialVersionUID = 1L;

	@JsonCreator
	public AssessmentTrendChartSlide() {
	}

	@Override
	protected EReportSlide getSlideType() {
		return EReportSlide.ASSESSMENT_TREND;
	}

	@Override
	protected AssessmentTrendChartSlideParameters instantiateSlideParameters() {
		return new AssessmentTrendChartSlideParameters();
	}

	@ExportToTypeScript
	public static class AssessmentTrendChartSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		@SlideParameter(formattedName = "Project, Branch & Path", type = ESlideOptionType.PROJECT_BRANCH_PATH)
		@JsonProperty("projectBranchPath")
		private ProjectBranchPath projectBranchPath;

		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		@JsonProperty("slideTitle")
		private String slideTitle = "Assessment Trend Chart";

		@SlideParameter(formattedName = "Metric", type = ESlideOptionType.ASSESSMENT_METRIC)
		@JsonProperty("assessmentName")
		private String assessmentName;

		@SlideParameter(formattedName = "Show ratios", type = ESlideOptionType.BOOLEAN)
		@JsonProperty("showRatios")
		private boolean showRatios;

		@SlideParameter(formattedName = "Comments", inputHint = "Markdown supported", type = ESlideOptionType.COMMENTS)
		@JsonProperty("comments")
		private List<SlideComment> comments = new ArrayList<>();

		/**
		 * Package-private no-argument constructor leaves every field at its initializer, so
		 * projectBranchPath and assessmentName start as null and showRatios as false.
		 */
		AssessmentTrendChartSlideParameters() {
		}

		/**
		 * Stores the given comments list as is rather than copying it, so later changes to the
		 * caller's list show through and a null argument replaces the empty default.
		 */
		public AssessmentTrendChartSlideParameters(ProjectBranchPath projectBranchPath, String slideTitle,
				String assessmentName, boolean showRatios, List<SlideComment> comments) {
			this.projectBranchPath = projectBranchPath;
			this.slideTitle = slideTitle;
			this.assessmentName = assessmentName;
			this.showRatios = showRatios;
			this.comments = comments;
		}

		public ProjectBranchPath getProjectBranchPath() {
			return projectBranchPath;
		}

		@Override
		public List<String> getReferencedProjects() {
			if (projectBranchPath == null) {
				return Collections.emptyList();
			}
			return Collections.singletonList(projectBranchPath.getProjectOrAlias());
		}

		public String getAssessmentName() {
			return assessmentName;
		}

		public String getSlideTitle() {
			return slideTitle;
		}

		public List<SlideComment> getComments() {
			return comments;
		}
	}
}
