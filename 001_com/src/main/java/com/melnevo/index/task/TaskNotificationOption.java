package com.melnevo.index.task;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.EnumSet;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;

/**
 * Options representing configurable task notifications
 * <p>
 * This option is used to specify events that should trigger a notification for the user.
 */
public class TaskNotificationOption implements IOption {

	/**
	 * ID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Name.
	 */
	public static final String OPTION_NAME = "tasks.mail.notifications";

	/**
	 * Description.
	 */
	public static final String OPTION_DESCRIPTION = "Task Notification Settings";

	/**
	 * Represents whether the user wants to receive an Email notification after a Task was created.
	 */
	@JsonProperty("notifyOnTaskCreation")
	@OptionFieldDescription(description = "Send me an email, if a task was created with me as assignee.")
	public boolean notifyOnTaskCreation = false;

	/**
	 * Represents whether the user wants to receive an Email notification after a Task was changed.
	 */
	@JsonProperty("notifyOnTaskChange")
	@OptionFieldDescription(description = "Send me an email, if a task has changed and I am either assignee or author.")
	public boolean notifyOnTaskChange = false;

	/**
	 * Represents whether the user wants to receive an Email notification after a Comment was added to a Task.
	 */
	@JsonProperty("notifyOnCommentAdd")
	@OptionFieldDescription(description = "Send me an email, if a comment was added to a task, where I am either assignee or author.")
	public boolean notifyOnCommentAdd = false;

	/** Returns null, all values are valid. */
	@Override
	public String validate() {
		return null;
	}

	/**
	 * Represents possible Task Events that trigger a Mail notification to the receiver.
	 */
	public enum ETaskNotificationEvent {
		/**
		 * The subject snippet sits between the editor's full name and " task <id>", giving "<name>
		 * updated task 7: '<subject>'." The body snippet is directly followed by the full name,
		 * which is why it ends with a space.
		 */
		TASK_CREATE("created", "Created by "), TASK_CHANGE("updated", "Updated by "),
		COMMENT_ADD("commented on", "Comment from ");

		/**
		 * Represents the Text snippet, which is incorporated into the Mail notifications Subject.
		 */
		@JsonProperty("subjectTextSnippet")
		private final String subjectTextSnippet;

		/**
		 * Represents the Text snippet, that starts the body of the mailing message.
		 */
		@JsonProperty("bodyTextSnippet")
		private final String bodyTextSnippet;

		/**
		 * The snippets are fixed per constant. Changing one changes every mail sent for that
		 * event.
		 */
		ETaskNotificationEvent(String subjectTextSnippet, String bodyTextSnippet) {
			this.subjectTextSnippet = subjectTextSnippet;
			this.bodyTextSnippet = bodyTextSnippet;
		}

		public String getSubjectTextSnippet() {
			return subjectTextSnippet;
		}

		public String getBodyTextSnippet() {
			return bodyTextSnippet;
		}
	}

	/**
	 * Returns a Set of {@link ETaskNotificationEvent},
	 * to determine if a user wants to receive a Mail notification.
	 */
	public EnumSet<ETaskNotificationEvent> getTaskNotificationEvents() {
		// Each boolean flag maps to exactly one event. A new event can only reach this set if it
		// gets its own flag and branch here; otherwise no receiver will ever qualify for it.
		EnumSet<ETaskNotificationEvent> result = EnumSet.noneOf(ETaskNotificationEvent.class);

		if (notifyOnTaskCreation) {
			result.add(ETaskNotificationEvent.TASK_CREATE);
		}
		if (notifyOnTaskChange) {
			result.add(ETaskNotificationEvent.TASK_CHANGE);
		}
		if (notifyOnCommentAdd) {
			result.add(ETaskNotificationEvent.COMMENT_ADD);
		}

		return result;
	}

}
