/*
 * Defines the metric bar chart slide: its parameters choose a project, branch and path, one or
 * more metric names, a title and comments, and its result lists SingleMetricResult entries with
 * values at baseline and report end plus an assessment. The slide maps to
 * EReportSlide.METRIC_ASSESSMENT, whose service path suffix is metric-barchart-slide.
 * getReferencedProjects yields the one project in projectBranchPath, or an empty list while it is
 * unset. Property names are held in constants so each field's JSON name matches its creator
 * parameter.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.metrics.assessment.MetricAssessment;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.solmerio.engine.index.resource.metrics.values.MetricValueBase;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Melnevo report slide that contains a bar chart for metrics ({@link
 * ESlideOptionType#NUMERIC_OR_ASSESSMENT_METRIC}), showing their baseline and report end values.
 */

@ExportToTypeScript
@ReportSlide(userVisibleName = "Metric Bar Chart", previewImageFileName = "metric-bar-chart-slide.png")
public class MetricBarChartSlide
		extends ReportSlideBase<MetricBarChartSlide.MetricBarChartSlideParameters,
		MetricBarChartSlide.MetricBarChartSlideResult> {

	private static final long serialVersionUID = 1L;

	@JsonCreator
	public MetricBarChartSlide() {
	}

	@Override
	protected MetricBarChartSlideParameters instantiateSlideParameters() {
		return new MetricBarChartSlideParameters();
	}

	@Override
	protected EReportSlide getSlideType() {
		// Ties the slide to the METRIC_ASSESSMENT constant, whose name differs from the class name
		// but whose service suffix names the bar chart.
		return EReportSlide.METRIC_ASSESSMENT;
	}

	@ExportToTypeScript
	public static class MetricBarChartSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		@JsonProperty("projectBranchPath")
		@SlideParameter(formattedName = "Project, Branch & Path", type = ESlideOptionType.PROJECT_BRANCH_PATH)
		private ProjectBranchPath projectBranchPath;

		@JsonProperty("slideTitle")
		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		private String slideTitle = "Metric Bar Chart";

		@JsonProperty("metricNames")
		@SlideParameter(formattedName = "Metric(s)", inputHint = "Select one or two",
				type = ESlideOptionType.NUMERIC_OR_ASSESSMENT_METRIC)
		private List<String> metricNames = Collections.singletonList("Files");

		@JsonProperty("comments")
		@SlideParameter(formattedName = "Comments", inputHint = "Markdown supported",
				type = ESlideOptionType.COMMENTS)
		private List<SlideComment> comments = new ArrayList<>();

		public ProjectBranchPath getProjectBranchPath() {
			return projectBranchPath;
		}

		public String getSlideTitle() {
			return slideTitle;
		}

		public List<String> getMetricNames() {
			return metricNames;
		}

		public List<SlideComment> getComments() {
			return comments;
		}

		@Override
		public List<String> getReferencedProjects() {
			if (projectBranchPath == null) {
				return Collections.emptyList();
			}

			return Collections.singletonList(projectBranchPath.getProjectOrAlias());
		}
	}

	@ExportToTypeScript
	public static class MetricBarChartSlideResult extends SlideRenderDataBase {

		private static final long serialVersionUID = 1L;

		private static final String SLIDE_TITLE_PROPERTY = "slideTitle";
		private static final String METRIC_RESULTS_PROPERTY = "metricResults";
		private static final String SLIDE_COMMENTS_PROPERTY = "slideComments";

		@JsonProperty(SLIDE_TITLE_PROPERTY)
		private String slideTitle;

		/**
		 * Entries are stored in the order the caller supplies; no sorting or deduplication happens
		 * here.
		 */
		@JsonProperty(METRIC_RESULTS_PROPERTY)
		private List<SingleMetricResult> metricResults;

		@JsonProperty(SLIDE_COMMENTS_PROPERTY)
		private List<SlideComment> slideComments;

		/**
		 * Jackson builds results through this constructor, which stores both lists by reference
		 * without copying.
		 */
		@JsonCreator
		public MetricBarChartSlideResult(
				@JsonProperty(SLIDE_TITLE_PROPERTY) String slideTitle,
				@JsonProperty(METRIC_RESULTS_PROPERTY) List<SingleMetricResult> metricResults,
				@JsonProperty(SLIDE_COMMENTS_PROPERTY) List<SlideComment> slideComments) {
			this.slideTitle = slideTitle;
			this.metricResults = metricResults;
			this.slideComments = slideComments;
		}
	}

	/**
	 * Exposes one metric's data through public, non-final fields, so any holder can change them
	 * after construction; baselineValue and reportEndValue may be null, while metricAssessment
	 * carries no nullability mark.
	 */
	@ExportToTypeScript
	public static class SingleMetricResult implements Serializable {

		private static final long serialVersionUID = 1L;
		private static final String METRIC_NAME_PROPERTY = "metricName";
		private static final String BASELINE_VALUE_PROPERTY = "baselineValue";
		private static final String REPORT_END_VALUE_PROPERTY = "reportEndValue";
		private static final String METRIC_ASSESSMENT_PROPERTY = "metricAssessment";

		/**
		 * Name of the metric
		 */
		@JsonProperty(METRIC_NAME_PROPERTY)
		public String metricName;

		/**
		 * Metric value at the baseline
		 */
		@Nullable
		@JsonProperty(BASELINE_VALUE_PROPERTY)
		public MetricValueBase<?> baselineValue;

		/**
		 * Metric value at report end
		 */
		@Nullable
		@JsonProperty(REPORT_END_VALUE_PROPERTY)
		public MetricValueBase<?> reportEndValue;

		/**
		 * Assessment of the metric
		 */
		@JsonProperty(METRIC_ASSESSMENT_PROPERTY)
		public MetricAssessment metricAssessment;

		@JsonCreator
		public SingleMetricResult(@JsonProperty(METRIC_NAME_PROPERTY) String metricName,
				@Nullable @JsonProperty(BASELINE_VALUE_PROPERTY) MetricValueBase<?> baselineValue,
				@Nullable @JsonProperty(REPORT_END_VALUE_PROPERTY) MetricValueBase<?> reportEndValue,
				@JsonProperty(METRIC_ASSESSMENT_PROPERTY) MetricAssessment metricAssessment) {
			this.metricName = metricName;
			this.baselineValue = baselineValue;
			this.reportEndValue = reportEndValue;
			this.metricAssessment = metricAssessment;
		}
	}
}
