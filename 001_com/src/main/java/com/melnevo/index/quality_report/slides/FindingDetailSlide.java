/*
 * Defines the finding detail slide: its parameters pick a project, branch and path, a finding ID,
 * a title, an overflow mode and an optional code range, and its result carries the data to render
 * under EReportSlide.FINDING_DETAIL. The result's finding, log entry and code range may be null,
 * while the parameters' getCodeRange substitutes an empty range for a missing one. CodeRange is
 * used on both sides and keeps its line bounds as strings. Constants name each JSON property once
 * so field annotations and creator parameters match.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Shows a detailed view of a specific finding with its code context.
 */
@ExportToTypeScript
@ReportSlide(userVisibleName = "Finding Detail", previewImageFileName = "image-slide.png")
public class FindingDetailSlide extends
		ReportSlideBase<FindingDetailSlide.FindingDetailSlideParameters, FindingDetailSlide.FindingDetailSlideResult> {

	private static final long serialVersionUID = 1L;

	@Override
	protected FindingDetailSlideParameters instantiateSlideParameters() {
		return new FindingDetailSlideParameters();
	}

	@Override
	protected EReportSlide getSlideType() {
		return EReportSlide.FINDING_DETAIL;
	}

	@ExportToTypeScript
	public static class FindingDetailSlideParameters extends SlideParametersBase {

		private static final long serialVersionUID = 1L;

		@JsonProperty("projectBranchPath")
		@SlideParameter(formattedName = "Project, Branch & Path", type = ESlideOptionType.PROJECT_BRANCH_PATH)
		private ProjectBranchPath projectBranchPath;

		@JsonProperty("findingId")
		@SlideParameter(formattedName = "Finding ID", type = ESlideOptionType.SINGLE_FINDING, inputHint = "Can be copied on finding details view")
		@Nullable
		private String findingId = "";

		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		@JsonProperty("slideTitle")
		private String slideTitle = "";

		@SlideParameter(formattedName = "Overflow mode", type = ESlideOptionType.ONE_OF_ENUM_SELECTION)
		@JsonProperty("codeRenderMode")
		private ECodeRenderOption codeRenderMode = ECodeRenderOption.WITH_SCROLLBARS;

		@SlideParameter(formattedName = "Show introduction/removal commit", type = ESlideOptionType.BOOLEAN)
		@JsonProperty("showIntroOrRemovalCommit")
		private boolean showIntroOrRemovalCommit = false;

		@SlideParameter(formattedName = "Code range", type = ESlideOptionType.CODE_RANGE)
		@JsonProperty("codeRange")
		@Nullable
		private CodeRange codeRange;

		@Override
		public List<String> getReferencedProjects() {
			if (projectBranchPath == null) {
				return Collections.emptyList();
			}
			return Collections.singletonList(projectBranchPath.getProjectOrAlias());
		}

		public String getFindingId() {
			return findingId;
		}

		public ProjectBranchPath getProjectBranchPath() {
			return projectBranchPath;
		}

		public String getSlideTitle() {
			return slideTitle;
		}

		/**
		 * Never returns null: a missing range yields a new CodeRange with two empty bounds on each
		 * call, so callers test for empty strings rather than null.
		 */
		public CodeRange getCodeRange() {
			if (codeRange == null) {
				return new CodeRange("", "");
			}
			return codeRange;
		}
	}

	@ExportToTypeScript
	public static class FindingDetailSlideResult extends SlideRenderDataBase {

		private static final long serialVersionUID = 1L;

		private static final String PROPERTY_SLIDE_TITLE = "slideTitle";
		private static final String PROPERTY_FINDING = "finding";
		private static final String PROPERTY_LOG_ENTRY = "logEntry";
		private static final String PROPERTY_REPORT_END_COMMIT = "reportEndCommit";

		@JsonProperty(PROPERTY_SLIDE_TITLE)
		private String slideTitle;

		@JsonProperty(PROPERTY_FINDING)
		@Nullable
		private SelfContainedFinding finding;

		@JsonProperty(PROPERTY_LOG_ENTRY)
		@Nullable
		private WrappedLogEntry logEntry;

		@JsonProperty(PROPERTY_REPORT_END_COMMIT)
		private CommitDescriptor reportEndCommit;

		@JsonProperty("codeRange")
		@Nullable
		private CodeRange codeRange;

		/**
		 * Jackson builds the result through this constructor, matching each argument to its
		 * property by the shared name constants; finding, logEntry and codeRange may be passed as
		 * null.
		 */
		@JsonCreator
		public FindingDetailSlideResult(@JsonProperty(PROPERTY_SLIDE_TITLE) String slideTitle,
										@Nullable @JsonProperty(PROPERTY_FINDING) SelfContainedFinding finding,
										@Nullable @JsonProperty(PROPERTY_LOG_ENTRY) WrappedLogEntry logEntry,
										@JsonProperty(PROPERTY_REPORT_END_COMMIT) CommitDescriptor reportEndCommit,
										@Nullable @JsonProperty("codeRange") CodeRange codeRange) {
			this.slideTitle = slideTitle;
			this.finding = finding;
			this.logEntry = logEntry;
			this.reportEndCommit = reportEndCommit;
			this.codeRange = codeRange;
		}
	}

	@ExportToTypeScript
	public static class CodeRange implements Serializable {

		private static final long serialVersionUID = 1L;

		private static final String PROPERTY_START = "startLine";
		private static final String PROPERTY_END = "endLine";

		@JsonProperty(PROPERTY_START)
		private String startLine = "";

		@JsonProperty(PROPERTY_END)
		private String endLine = "";

		/**
		 * This is the only constructor and it assigns both bounds, so the empty-string field
		 * initializers are always overwritten, by null if null is passed.
		 */
		@JsonCreator
		public CodeRange(@JsonProperty(PROPERTY_START) String startLine, @JsonProperty(PROPERTY_END) String endLine) {
			this.startLine = startLine;
			this.endLine = endLine;
		}

		public String getStartLine() {
			return startLine;
		}

		public String getEndLine() {
			return endLine;
		}
	}

	@ExportToTypeScript
	private enum ECodeRenderOption {

		WITH_SCROLLBARS("Scrollbars"),
		BREAK_INTO_MULTIPLE_PARTS("Stack code snippets");

		@JsonProperty("uiLabel")
		private String uiLabel;

		ECodeRenderOption(String uiLabel) {
			this.uiLabel = uiLabel;
		}

	}
}
