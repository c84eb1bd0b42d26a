/*
 * Defines the report slide that summarizes the assessed quality metrics of one project, branch and
 * path. The user's choices live in the parameters class, which Jackson fills through its
 * package-private constructor. The computed content travels to the frontend in the result class.
 * The outer class only hands out blank parameters and names its slide type.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.metrics.assessment.GroupAssessment;
import com.melnevo.index.metrics.assessment.MetricOverride;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Slide containing an overview of the assessed quality metrics of the system.
 */
@ExportToTypeScript
@ReportSlide(userVisibleName = "System Quality Overview", previewImageFileName = "system-quality-overview-slide.png")
public class SystemQualityOverviewSlide
		extends ReportSlideBase<SystemQualityOverviewSlide.SystemQualityOverviewSlideParameters, SystemQualityOverviewSlide.SystemQualityOverviewSlideResult> {

	private static final long serialVersionUID = 1L;

	/**
	 * Default title of the slide.
	 */
	public static final String DEFAULT_SLIDE_TITLE = "System Quality Overview";

    /** Options that can be included in the slide, with readable names for the frontend. */
	@ExportToTypeScript
	public enum ESystemQualityOverviewSlideOption {
		/**
		 * Jackson writes these constants by their names unless configured otherwise, so the
		 * readable name is only a label, while renaming a constant changes the value stored in
		 * saved parameters.
		 */
		INCLUDE_METRIC_VALUES("Metric values"),
		INCLUDE_TREND_DELTA("Trend delta");

        private final String readableName;

        private ESystemQualityOverviewSlideOption(String readableName) {
            this.readableName = readableName;
        }

        public String getReadableName() {
            return readableName;
        }
	}

	/** Parameters used by the slide. */
	@ExportToTypeScript
	public static class SystemQualityOverviewSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		/**
		 * Starts as a non-null path, so getReferencedProjects yields one entry unless null is set
		 * explicitly or read from JSON.
		 */
		@SlideParameter(formattedName = "Project, Branch & Path", type = ESlideOptionType.PROJECT_BRANCH_PATH)
		@JsonProperty
		private ProjectBranchPath projectBranchPath = new ProjectBranchPath("", "", "");

		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		@JsonProperty
		private String slideTitle = DEFAULT_SLIDE_TITLE;

		/**
		 * Starts as Collections.emptyList(), which is immutable, so code must replace this list
		 * rather than add to it. The six-metric limit is only an input hint; nothing here checks
		 * the size.
		 */
		@SlideParameter(formattedName = "Metric(s)", inputHint = "Maximum six in one column", type = ESlideOptionType.THRESHOLD_PROFILE_METRIC)
		@JsonProperty
		private List<String> metricNames = Collections.emptyList();

		/**
		 * Unlike metricNames, this list and the remaining lists start as mutable ArrayLists.
		 */
		@SlideParameter(formattedName = "Metric Overrides", type = ESlideOptionType.METRIC_OVERRIDE)
		@JsonProperty
		private List<MetricOverride> metricOverrides = new ArrayList<>();

		@SlideParameter(formattedName = "Include", inputHint = "Select options", type = ESlideOptionType.MULTISELECT_SYSTEM_QUALITY_OVERVIEW)
		@JsonProperty
		private List<ESystemQualityOverviewSlideOption> includeOptions = new ArrayList<>();

		@SlideParameter(formattedName = "Comments", inputHint = "Markdown supported", type = ESlideOptionType.COMMENTS)
		@JsonProperty
		private List<SlideComment> comments = new ArrayList<>();

		public ProjectBranchPath getProjectBranchPath() {
			return projectBranchPath;
		}

		public List<SlideComment> getComments() {
			return comments;
		}

		public String getSlideTitle() {
			return slideTitle;
		}

		public List<String> getMetricNames() {
			return metricNames;
		}

		public List<MetricOverride> getMetricOverrides() {
			return metricOverrides;
		}

		public List<ESystemQualityOverviewSlideOption> getIncludeOptions() {
			return includeOptions;
		}

		/** Used by Jackson. */
		/* package */ SystemQualityOverviewSlideParameters() {
		}

		/**
		 * Stores the given lists by reference, with no copying or null checks, so later changes to
		 * a caller's list show in these parameters.
		 */
		@VisibleForTesting
		public SystemQualityOverviewSlideParameters(ProjectBranchPath projectBranchPath, String slideTitle,
				List<String> metricNames, List<MetricOverride> metricOverrides, List<ESystemQualityOverviewSlideOption> includeOptions, List<SlideComment> comments) {

			this.projectBranchPath = projectBranchPath;
			this.slideTitle = slideTitle;
			this.metricNames = metricNames;
			this.metricOverrides = metricOverrides;
			this.includeOptions = includeOptions;
			this.comments = comments;
		}

        /**
         * Reports the one project this slide depends on. For example, a path whose
         * project-or-alias is "foo" gives ["foo"], and a null path gives an empty list.
         */
        @Override
        public List<String> getReferencedProjects() {
            if (projectBranchPath == null) {
                return Collections.emptyList();
            }
            return Collections.singletonList(projectBranchPath.getProjectOrAlias());
        }
	}

	/** Render data (server-frontend interface) used by the slide. */
	@ExportToTypeScript
	public static class SystemQualityOverviewSlideResult extends SlideRenderDataBase {

		/**
		 * Each constant serves as the JSON key of a field and of the matching creator argument,
		 * which keeps serialization and deserialization in step.
		 */
		private static final long serialVersionUID = 1L;
		private static final String PROPERTY_SLIDE_TITLE = "slideTitle";
		private static final String PROPERTY_ASSESSMENTS = "assessments";
		private static final String PROPERTY_OVERRIDES = "overrides";
		private static final String PROPERTY_SLIDE_COMMENTS = "slideComments";
		private static final String PROPERTY_INCLUDE_OPTIONS = "includeOptions";

		@JsonProperty(PROPERTY_SLIDE_TITLE)
		private String slideTitle;

		@JsonProperty(PROPERTY_ASSESSMENTS)
		private List<GroupAssessment> assessments;

		@JsonProperty(PROPERTY_OVERRIDES)
		private List<MetricOverride> overrides;

		@JsonProperty(PROPERTY_SLIDE_COMMENTS)
		private List<SlideComment> slideComments;

		/**
		 * The constructor always overwrites this initial list with its argument, so a result read
		 * from JSON without this key holds null here.
		 */
		@JsonProperty(PROPERTY_INCLUDE_OPTIONS)
		private List<ESystemQualityOverviewSlideOption> includeOptions = new ArrayList<>();

		/**
		 * Jackson builds results through this constructor, matching each argument to its key, and
		 * all five values are stored as given.
		 */
		@JsonCreator
		public SystemQualityOverviewSlideResult(@JsonProperty(PROPERTY_SLIDE_TITLE) String slideTitle,
				@JsonProperty(PROPERTY_ASSESSMENTS) List<GroupAssessment> assessments,
				@JsonProperty(PROPERTY_OVERRIDES) List<MetricOverride> overrides,
				@JsonProperty(PROPERTY_SLIDE_COMMENTS) List<SlideComment> slideComments,
				@JsonProperty(PROPERTY_INCLUDE_OPTIONS) List<ESystemQualityOverviewSlideOption> includeOptions) {

			this.slideTitle = slideTitle;
			this.assessments = assessments;
			this.overrides = overrides;
			this.slideComments = slideComments;
			this.includeOptions = includeOptions;
		}

		public List<SlideComment> getSlideComments() {
			return slideComments;
		}

		public String getSlideTitle() {
			return slideTitle;
		}

		public List<GroupAssessment> getAssessments() {
			return assessments;
		}

		public List<MetricOverride> getOverrides() {
			return overrides;
		}

		public List<ESystemQualityOverviewSlideOption> getIncludeOptions() {
			return includeOptions;
		}
	}

	/**
	 * Returns a new parameters object with every field at its default, through the constructor
	 * reserved for Jackson.
	 */
	@Override
	protected SystemQualityOverviewSlideParameters instantiateSlideParameters() {
		return new SystemQualityOverviewSlideParameters();
	}

	/**
	 * Ties this slide class to its entry in the slide type enumeration.
	 */
	@Override
	protected EReportSlide getSlideType() {
		return EReportSlide.SYSTEM_QUALITY_OVERVIEW;
	}
}
