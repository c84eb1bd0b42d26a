/*
 * Defines the report slide that lists the quality tasks of one project, filtered by status, tags
 * and position relative to a baseline. The parameters class holds these filters, which default to
 * open tasks after the baseline. It also offers setters, so code can change the filters after
 * creation. The result class carries the title, the chosen tasks, the project name or alias and
 * the comments under fixed JSON keys. The outer class only creates blank parameters and names its
 * slide type.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.SlideRenderDataBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.solmerio.engine.service.shared.data.ETaskStatus;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A slide containing a list of tasks
 */
@ExportToTypeScript
@ReportSlide(userVisibleName = "Quality Tasks", previewImageFileName = "tasks-slide.png")
public class TasksSlide extends ReportSlideBase<TasksSlide.TasksSlideParameters, TasksSlide.TasksSlideResult> {

	private static final long serialVersionUID = 1L;

	/**
	 * Default title displayed above the list of tasks.
	 */
	static final String DEFAULT_SLIDE_TITLE = "Quality Tasks";

	/**
	 * Relation of tasks to the baseline, with readable names for the frontend.
	 */
	@ExportToTypeScript
	public enum EBaselineRelation {
		/**
		 * Saved parameters refer to these constants by name, so the readable name is only a
		 * display label.
		 */
		BEFORE("Before baseline"), AFTER("After baseline");

		private final String readableName;

		private EBaselineRelation(String readableName) {
			this.readableName = readableName;
		}

		public String getReadableName() {
			return readableName;
		}
	}

	/** Parameters used by the slide. */
	@ExportToTypeScript
	public static class TasksSlideParameters extends SlideParametersBase {
		private static final long serialVersionUID = 1L;

		/**
		 * Has no default, so a new parameters object references no project until one is set. Its
		 * editor type is PROJECT rather than PROJECT_BRANCH_PATH.
		 */
		@Nullable
		@SlideParameter(formattedName = "Project", type = ESlideOptionType.PROJECT)
		@JsonProperty
		private ProjectBranchPath projectBranchPath;

		@SlideParameter(formattedName = "Title", inputHint = "Markdown supported", type = ESlideOptionType.STRING)
		@JsonProperty
		private String slideTitle = DEFAULT_SLIDE_TITLE;

		/**
		 * Defaults to open tasks only. singletonList is immutable, so replace this list through
		 * setTaskStatuses instead of adding to it.
		 */
		@SlideParameter(formattedName = "Status", type = ESlideOptionType.TASK_STATUSES)
		@JsonProperty
		private List<ETaskStatus> taskStatuses = Collections.singletonList(ETaskStatus.OPEN);

		/**
		 * Starts empty and mutable, unlike the two single-element defaults around it.
		 */
		@SlideParameter(formattedName = "Tags Filter", type = ESlideOptionType.TASK_TAGS)
		@JsonProperty
		private List<String> taskTags = new ArrayList<>();

		/**
		 * Defaults to tasks after the baseline only, also held in an immutable single-element
		 * list.
		 */
		@SlideParameter(formattedName = "Include Tasks", type = ESlideOptionType.MULTISELECT_TASKS)
		@JsonProperty
		private List<EBaselineRelation> baselineRelation = Collections.singletonList(EBaselineRelation.AFTER);

		@SlideParameter(formattedName = "Comments", inputHint = "Markdown supported", type = ESlideOptionType.COMMENTS)
		@JsonProperty
		private List<SlideComment> comments = new ArrayList<>();

		/** Used by Jackson. */
		/* package */ TasksSlideParameters() {
		}

		/**
		 * The argument order differs from the field order, with comments before taskTags. The
		 * lists are stored by reference, without copying or null checks.
		 */
		@VisibleForTesting
		public TasksSlideParameters(ProjectBranchPath projectBranchPath, String slideTitle,
									List<ETaskStatus> taskStatuses, List<EBaselineRelation> baselineRelation,
									List<SlideComment> comments, List<String> taskTags) {

			this.projectBranchPath = projectBranchPath;
			this.slideTitle = slideTitle;
			this.taskStatuses = taskStatuses;
			this.baselineRelation = baselineRelation;
			this.comments = comments;
			this.taskTags = taskTags;
		}

		/**
		 * Yields an empty list while no project is set; otherwise it returns a one-element list
		 * holding that project's name or alias.
		 */
		@Override
		public List<String> getReferencedProjects() {
			if (projectBranchPath == null) {
				return Collections.emptyList();
			}
			return Collections.singletonList(projectBranchPath.getProjectOrAlias());
		}

		public List<SlideComment> getComments() {
			return comments;
		}

		public ProjectBranchPath getProjectBranchPath() {
			return projectBranchPath;
		}

		public List<ETaskStatus> getTaskStatuses() {
			return taskStatuses;
		}

		public List<EBaselineRelation> getBaselineRelation() {
			return baselineRelation;
		}

		public String getSlideTitle() {
			return slideTitle;
		}

		/**
		 * These setters replace whole values, null included, without validation.
		 */
		public void setProjectBranchPath(ProjectBranchPath projectBranchPath) {
			this.projectBranchPath = projectBranchPath;
		}

		public void setSlideTitle(String slideTitle) {
			this.slideTitle = slideTitle;
		}

		public void setTaskStatuses(List<ETaskStatus> taskStatuses) {
			this.taskStatuses = taskStatuses;
		}

		public void setBaselineRelation(List<EBaselineRelation> baselineRelation) {
			this.baselineRelation = baselineRelation;
		}

		public List<String> getTaskTags() {
			return taskTags;
		}

		public void setTaskTags(List<String> taskTags) {
			this.taskTags = taskTags;
		}
	}

	/** Render data (server-frontend interface) used by the slide. */
	@ExportToTypeScript
	public static class TasksSlideResult extends SlideRenderDataBase {
		private static final long serialVersionUID = 1L;

		private static final String PROPERTY_SLIDE_TITLE = "slideTitle";
		private static final String PROPERTY_SLIDE_COMMENTS = "slideComments";
		private static final String PROPERTY_PROJECT_OR_ALIAS = "projectOrAlias";
		private static final String PROPERTY_TASKS = "tasks";

		@JsonProperty(PROPERTY_SLIDE_TITLE)
		private String slideTitle;

		@JsonProperty(PROPERTY_TASKS)
		private List<Task> tasks;

		/**
		 * Carries the project as a plain name-or-alias string rather than the full path object.
		 */
		@JsonProperty(PROPERTY_PROJECT_OR_ALIAS)
		private String projectOrAlias;
		
		@JsonProperty(PROPERTY_SLIDE_COMMENTS)
		private List<SlideComment> slideComments;

		/**
		 * Jackson uses this constructor; any key absent from the JSON leaves the matching field
		 * null.
		 */
		@JsonCreator
		public TasksSlideResult(@JsonProperty(PROPERTY_SLIDE_TITLE) String slideTitle,
								@JsonProperty(PROPERTY_TASKS) List<Task> tasks,
								@JsonProperty(PROPERTY_PROJECT_OR_ALIAS) String projectOrAlias,
								@JsonProperty(PROPERTY_SLIDE_COMMENTS) List<SlideComment> slideComments) {
			this.slideTitle = slideTitle;
			this.tasks = tasks;
			this.projectOrAlias = projectOrAlias;
			this.slideComments = slideComments;
		}

		public List<SlideComment> getSlideComments() {
			return slideComments;
		}

		public String getSlideTitle() {
			return slideTitle;
		}

		public List<Task> getTasks() {
			return tasks;
		}

		public String getProjectOrAlias() {
			return projectOrAlias;
		}
	}

	/**
	 * Returns parameters at their defaults: no project, open tasks, after-baseline only, no tags
	 * and no comments.
	 */
	@Override
	protected TasksSlideParameters instantiateSlideParameters() {
		return new TasksSlideParameters();
	}

	@Override
	protected EReportSlide getSlideType() {
		return EReportSlide.TASKS;
	}
}
