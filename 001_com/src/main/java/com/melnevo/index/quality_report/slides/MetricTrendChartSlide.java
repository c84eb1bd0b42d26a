/*
 * Defines the metric trend chart slide: its type key, the parameters a user sets for it, and the
 * result object sent for rendering. The slide gives ReportSlideBase a fresh parameters object and
 * the METRIC_TREND type. The parameters hold a project/branch/path, a title, the selected metrics
 * and comments. The result holds the title, one SingleTrendResult per charted metric, and the
 * comments. Jackson serializes the nested classes under the names in their @JsonProperty
 * annotations, and they are exported to TypeScript, so those names form the format shared with the
 * client.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A Slide displaying a Trend Chart with user selected metrics as options
 */
@ExportToTypeScript
@ReportSlide(userVisibleName = "Metric Trend Chart", previewImageFileName = "metric-trend-chart-slide.png")
public class MetricTrendChartSlide
		extends ReportSlideBase<MetricTrendChartSlide.MetricTrendChartSlideParameters, MetricTrendChartSlide.TrendChartSlideResult> {

	private static final long serialVersionUID = 1L;

	/**
	 * Jackson uses this no-argument constructor when it reads a slide.
	 */
	@JsonCreator
	public MetricTrendChartSlide() {
		// JsonCreator for Slides API
	}

	@Override
	protected EReportSlide getSlideType() {
		return EReportSlide.METRIC_TREND;
	}

	@Override
	protected MetricTrendChartSlideParameters instantiateSlideParameters() {
		return new MetricTrendChartSlideParameters();
	}

	@ExportToTypeScript
	public static class MetricTrendChartSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		/**
		 * Null when no project is chosen; getReferencedProjects then reports no projects.
		 */
		@JsonProperty("projectBranchPath")
		@SlideParameter(formattedName = "Project, Branch & Path", type = ESlideOptionType.PROJECT_BRANCH_PATH)
		private ProjectBranchPath projectBranchPath;

		@JsonProperty("slideTitle")
		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		private String slideTitle = "Metric Trend Chart";

		/**
		 * Has no default, so it stays null unless set by the four-argument constructor or by
		 * Jackson.
		 */
		@JsonProperty("slideMetrics")
		@SlideParameter(formattedName = "Metric(s)", inputHint = "Select one or more", type = ESlideOptionType.TREND_CHART_METRIC)
		private List<TrendChartMetric> slideMetrics;

		@JsonProperty("comments")
		@SlideParameter(formattedName = "Comments", inputHint = "Markdown supported", type = ESlideOptionType.COMMENTS)
		private List<SlideComment> comments = new ArrayList<>();

		/* package */ MetricTrendChartSlideParameters() {
			// required for Jackson serialization
		}

		/**
		 * Stores the given references as they are, so later changes the caller makes to these
		 * lists show through the getters.
		 */
		public MetricTrendChartSlideParameters(ProjectBranchPath projectBranchPath, String slideTitle,
				List<TrendChartMetric> slideMetrics, List<SlideComment> comments) {
			this.projectBranchPath = projectBranchPath;
			this.slideTitle = slideTitle;
			this.slideMetrics = slideMetrics;
			this.comments = comments;
		}

		public ProjectBranchPath getProjectBranchPath() {
			return projectBranchPath;
		}

		@Override
		public List<String> getReferencedProjects() {
			if (projectBranchPath == null) {
				return Collections.emptyList();
			} else {
				return Collections.singletonList(projectBranchPath.getProjectOrAlias());
			}
		}

		public List<TrendChartMetric> getSlideMetrics() {
			return slideMetrics;
		}

		/**
		 * Maps each selected metric to its name in slideMetrics order. getMetricColors uses the
		 * same order, so index i in both lists belongs to the same metric.
		 */
		public List<String> getMetricNames() {
			return CollectionUtils.map(slideMetrics, TrendChartMetric::getName);
		}

		public List<String> getMetricColors() {
			return CollectionUtils.map(slideMetrics, TrendChartMetric::getColor);
		}

		public String getSlideTitle() {
			return slideTitle;
		}

		public List<SlideComment> getComments() {
			return comments;
		}
	}

	@ExportToTypeScript
	public static class TrendChartSlideResult extends SlideRenderDataBase {

		private static final long serialVersionUID = 1L;

		@JsonProperty("slideTitle")
		private String slideTitle;

		@JsonProperty("trendHistory")
		private List<SingleTrendResult> trendHistory;

		@JsonProperty("slideComments")
		private List<SlideComment> slideComments;

		@JsonCreator
		public TrendChartSlideResult(
				@JsonProperty("slideTitle") String slideTitle,
				@JsonProperty("trendHistory") List<SingleTrendResult> trendHistory,
				@JsonProperty("slideComments") List<SlideComment> slideComments) {
			this.slideTitle = slideTitle;
			this.trendHistory = trendHistory;
			this.slideComments = slideComments;
		}

		public String getSlideTitle() {
			return slideTitle;
		}

		public List<SingleTrendResult> getTrendHistory() {
			return trendHistory;
		}

		public List<SlideComment> getSlideComments() {
			return slideComments;
		}
	}

	@ExportToTypeScript
	public static class SingleTrendResult implements Serializable {

		private static final long serialVersionUID = 1L;

		@JsonProperty("metricName")
		private String metricName;

		@JsonProperty("metricTimestamps")
		private List<Long> metricTimestamps;

		@JsonProperty("metricValues")
		private List<Object> metricValues;

		@JsonProperty("metricColor")
		private String metricColor;

		@JsonCreator
		public SingleTrendResult(@JsonProperty("metricName") String metricName,
				@JsonProperty("metricTimestamps") List<Long> metricTimestamps,
				@JsonProperty("metricValues") List<Object> metricValues,
				@JsonProperty("metricColor") String metricColor) {
			this.metricName = metricName;
			this.metricTimestamps = metricTimestamps;
			this.metricValues = metricValues;
			this.metricColor = metricColor;
		}

	}
}
