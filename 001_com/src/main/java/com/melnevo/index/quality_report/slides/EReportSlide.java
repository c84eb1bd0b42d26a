package com.melnevo.index.quality_report.slides;

import com.melnevo.index.quality_report.ReportSlideBase;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Enumeration of all slide types that can be rendered through the Melnevo
 * Reporting service.
 */
@ExportToTypeScript
public enum EReportSlide {

	/**
	 * Title page
	 */
	TITLE(TitleSlide.class, TitleSlide.TitleSlideParameters.class, Constants.TITLE_SLIDE_PATH_SUFFIX),
	/**
	 * Section title slide
	 */
	SECTION_TITLE(SectionTitleSlide.class, SectionTitleSlide.SectionTitleSlideParameters.class,
			Constants.SECTION_TITLE_SLIDE_PATH_SUFFIX),
	/**
	 * Metric bar chart slide
	 */
	METRIC_ASSESSMENT(MetricBarChartSlide.class, MetricBarChartSlide.MetricBarChartSlideParameters.class,
			Constants.METRIC_BAR_CHART_SLIDE_PATH_SUFFIX),
	/**
	 * System quality overview slide
	 */
	SYSTEM_QUALITY_OVERVIEW(SystemQualityOverviewSlide.class, SystemQualityOverviewSlide.SystemQualityOverviewSlideParameters.class,
			Constants.SYSTEM_QUALITY_OVERVIEW_SLIDE_PATH_SUFFIX),
	/**
	 * Finding detail slide
	 */
	FINDING_DETAIL(FindingDetailSlide.class, FindingDetailSlide.FindingDetailSlideParameters.class, Constants.FINDING_DETAIL_SLIDE_PATH_SUFFIX),

	/**
	 * Metric trend chart slide
	 */
	METRIC_TREND(MetricTrendChartSlide.class, MetricTrendChartSlide.MetricTrendChartSlideParameters.class,
			Constants.METRIC_TREND_CHART_SLIDE_PATH_SUFFIX),
	/**
	 * Assessment trend chart slide
	 */
	ASSESSMENT_TREND(AssessmentTrendChartSlide.class, AssessmentTrendChartSlide.AssessmentTrendChartSlideParameters.class,
			Constants.ASSESSMENT_TREND_CHART_SLIDE_PATH_SUFFIX),
	/**
	 * Tasks slide
	 */
	TASKS(TasksSlide.class, TasksSlide.TasksSlideParameters.class, Constants.TASKS_SLIDE_PATH_SUFFIX),

	/**
	 * Image Slide
	 */
	IMAGE(ImageSlide.class, ImageSlide.ImageSlideParameters.class, Constants.IMAGE_SLIDE_PATH_SUFFIX),

	/**
	 * Custom slide
	 */
	CUSTOM(CustomSlide.class, CustomSlide.CustomSlideParameters.class, Constants.CUSTOM_SLIDE_PATH_SUFFIX);

	/**
	 * Each entry links a slide class, its parameter class and the renderer path suffix, so adding
	 * a slide type needs all three.
	 */
	public final Class<? extends ReportSlideBase> slideClass;
	public final Class<? extends SlideParametersBase> slideParameterClass;
	public final String serviceId;

	/**
	 * A null service id fails the assertion when the enum class is initialized, so every constant
	 * must name a path suffix.
	 */
	EReportSlide(Class<? extends ReportSlideBase> slideClass, Class<? extends SlideParametersBase> slideParameterClass,
			String serviceId) {
		this.slideClass = slideClass;
		this.slideParameterClass = slideParameterClass;
		CCSMAssert.isNotNull(serviceId, "Id of slide service has to be present");
		this.serviceId = serviceId;
	}

	/**
	 * Group of constants needed to construct rest paths of the report-slide-renderer project
	 */
	public static class Constants {

		public static final String SLIDE_API_PREFIX = "api/slides/";
		/**
		 * The reportId placeholder must be filled in before the path is requested.
		 */
		public static final String REPORT_SLIDE_API_PREFIX = "api/reports/{reportId}/slides/";
		public static final String SLIDE_TYPES_PATH_SUFFIX = "slide-types";

		/**
		 * The path suffix for rendering a markdown-based custom slide.
		 */
		public static final String CUSTOM_SLIDE_PATH_SUFFIX = "custom-slide";

		/**
		 * The path suffix for rendering a section title slide in the report-slide-renderer service.
		 */
		public static final String SECTION_TITLE_SLIDE_PATH_SUFFIX = "section-title-slide";

		/**
		 * The path suffix for the metric assessment slide in the report-slide-renderer service.
		 */
		public static final String METRIC_BAR_CHART_SLIDE_PATH_SUFFIX = "metric-barchart-slide";

		/**
		 * The path suffix for rendering a title slide in the report-slide-renderer service.
		 */
		public static final String TITLE_SLIDE_PATH_SUFFIX = "title-slide";

		/**
		 * The path suffix for the tasks slide in the report-slide-renderer service.
		 */
		public static final String TASKS_SLIDE_PATH_SUFFIX = "tasks-slide";

		/**
		 * The path suffix for the image slide in the report-slide-renderer service.
		 */
		public static final String IMAGE_SLIDE_PATH_SUFFIX = "image-slide";

		/**
		 * The path suffix for the system quality overview slide in the report-slide-renderer service.
		 */
		public static final String SYSTEM_QUALITY_OVERVIEW_SLIDE_PATH_SUFFIX = "system-quality-overview-slide";

		/**
		 * The path suffix for the metric trend chart slide in the report-slide-renderer service.
		 */
		public static final String METRIC_TREND_CHART_SLIDE_PATH_SUFFIX = "metric-trend-chart-slide";

		/**
		 * The path suffix for the assessment trend chart slide in the report-slide-renderer service.
		 */
		public static final String ASSESSMENT_TREND_CHART_SLIDE_PATH_SUFFIX = "assessment-trend-chart-slide";

		/**
		 * The path suffix for the finding detail slide in the report-slide-renderer service.
		 */
		public static final String FINDING_DETAIL_SLIDE_PATH_SUFFIX = "finding-detail-slide";

	}
}
