package com.melnevo.index.task;

import com.melnevo.core.options.BaseUrlOption;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import org.solmerio.engine.index.util.ProjectUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.lib.commons.html.EHTMLAttribute;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;

/**
 * Utility class that provides static methods to construct task notifications
 * tailored to a certain event (e.g. task creation).
 *
 */
public class TaskNotificationUtils {

	/**
	 * Sends a notification after a task was created.
	 *
	 * @param task
	 *            the created task
	 * @param serviceInfo
	 *            information about the current service
	 * @throws StorageException
	 *             in case of an error while accessing the storage
	 */
	public static void sendCreationNotification(Task task, ISolmeRioServiceInfo serviceInfo) throws StorageException {
		// The event selects both the text snippets and the receiver filter applied in
		// `TaskChangeNotifier`.
		TaskNotificationOption.ETaskNotificationEvent event = TaskNotificationOption.ETaskNotificationEvent.TASK_CREATE;

		String userFullName = serviceInfo.getUser().getFullName();
		String subject = buildTaskSubject(event.getSubjectTextSnippet(), task, serviceInfo);
		// Creation mails carry the full task summary, while change mails list only the changes.
		// The body snippet ends with a space, so this yields "Created by <name>".
		String body = buildTaskSummaryMail(event.getBodyTextSnippet() + userFullName, task);

		sendNotificationsToParticipants(task, subject, body, event, serviceInfo);
	}

	/**
	 * Sends a notification after a task was changed.
	 *
	 * @param task
	 *            the updated task
	 * @param changes
	 *            list of all changes that were made
	 * @param serviceInfo
	 *            information about the current service
	 * @throws StorageException
	 *             in case of an error while accessing the storage
	 */
	public static void sendChangeNotification(Task task, List<String> changes, ISolmeRioServiceInfo serviceInfo)
			throws StorageException {
		TaskNotificationOption.ETaskNotificationEvent event = TaskNotificationOption.ETaskNotificationEvent.TASK_CHANGE;

		String userFullName = serviceInfo.getUser().getFullName();
		String subject = buildTaskSubject(event.getSubjectTextSnippet(), task, serviceInfo);
		// Change lines are later written as raw HTML, so the `changes` list must already hold
		// markup-ready text.
		String body = buildTaskUpdateMail(event.getBodyTextSnippet() + userFullName, changes);

		sendNotificationsToParticipants(task, subject, body, event, serviceInfo);
	}

	/**
	 * Sends a notification after a comment was added to a task.
	 *
	 * @param task
	 *            the task
	 * @param comment
	 *            the added comment
	 * @param serviceInfo
	 *            information about the current service
	 * @throws StorageException
	 *             in case of an error while accessing the storage
	 */
	public static void sendCommentNotification(Task task, String comment, ISolmeRioServiceInfo serviceInfo)
			throws StorageException {
		TaskNotificationOption.ETaskNotificationEvent event = TaskNotificationOption.ETaskNotificationEvent.COMMENT_ADD;

		String userFullName = serviceInfo.getUser().getFullName();
		String subject = buildTaskSubject(event.getSubjectTextSnippet(), task, serviceInfo);
		String body = buildTaskCommentMail(event.getBodyTextSnippet() + userFullName, comment);

		sendNotificationsToParticipants(task, subject, body, event, serviceInfo);
	}

	private static void sendNotificationsToParticipants(Task task, String subject, String body,
			TaskNotificationOption.ETaskNotificationEvent event, ISolmeRioServiceInfo serviceInfo)
			throws StorageException {
		// Header and footer are built once and shared by all receivers. The final message is the
		// heading, then the event body, then the link footer.
		String header = buildTaskHeader(task);
		// A storage error while resolving the footer propagates before any mail is sent.
		String footer = buildTaskFooter(task, serviceInfo.getProjectId(), serviceInfo.getGlobalStorageSystem());

		// A new notifier is created per event, which opens the option and user indexes each time.
		TaskChangeNotifier notifier = new TaskChangeNotifier(task, serviceInfo);
		notifier.sendNotificationsToParticipants(subject, header + body + footer, event);
	}

	/**
	 * Builds an HTML mail header for the given task.
	 *
	 * @param task
	 *            the task to build the header for
	 * @return the header as an HTML string
	 */
	private static String buildTaskHeader(Task task) {
		StringWriter stringWriter = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter));
		StringBuilder heading = new StringBuilder();
		heading.append("Task ");
		// The heading reads "Task 7: <subject>".
		heading.append(task.getId());
		heading.append(": ");
		heading.append(task.getSubject());
		writer.addClosedTextElement(EHTMLElement.H2, heading.toString());
		writer.close();
		return stringWriter.toString();
	}

	/**
	 * Builds an HTML mail footer for the given task. The footer currently only
	 * consists of a link to the task (assuming the admin already configured a
	 * base URL in the global settings). If no base URL is configured, the
	 * returned footer will be blank.
	 *
	 * @param task
	 *            the task to build the footer for
	 * @param projectName
	 *            the name of the project
	 * @param globalStorageSystem
	 *            a handle to the global StorageSystem
	 * @return the footer as an HTML string
	 * @throws StorageException
	 *             in case of an error while accessing the storage
	 */
	private static String buildTaskFooter(Task task, String projectName, SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		String link = buildTaskURL(task, projectName, globalStorageSystem);
		StringWriter stringWriter = new StringWriter();

		// Without a base URL the footer is an empty string rather than null, so concatenating
		// header, body and footer never inserts "null".
		if (link != null) {
			HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter));
			writer.addText("Follow this ");
			writer.addClosedTextElement(EHTMLElement.A, "link", EHTMLAttribute.HREF, link);
			writer.addText(" to see the task details.");
			writer.close();
		}

		return stringWriter.toString();
	}

	/**
	 * Builds the task URL by using the {@link BaseUrlOption}.
	 *
	 * @return the URL leading directly to the UI of the task with
	 *         the given ID or null if there is no {@link BaseUrlOption}
	 *         available.
	 */
	private static String buildTaskURL(Task task, String projectName, SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		String baseUrl = BaseUrlOption.getBaseUrl(globalStorageSystem);

		if (baseUrl != null) {
			String projectAlias = ProjectUtils.resolveProjectAlias(projectName, globalStorageSystem);
			// No separator is added after the base URL, so it is expected to end with "/".
			// Example: base "<base>/", alias "p" and ID 7 give
			// "<base>/tasks.html#details/p/?id=7".
			return baseUrl + "tasks.html#details/" + projectAlias + "/?id=" + task.getId();
		}

		return null;
	}

	/**
	 * Same as {@link #buildTaskUpdateMail(String, List)}, but adds more information
	 * about the task to the mail body (i.e. status and tags).
	 */
	private static String buildTaskSummaryMail(String header, Task task) {
		StringWriter stringWriter = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter));

		appendHeader(writer, header);
		appendTaskSummary(writer, task);

		writer.close();
		return stringWriter.toString();
	}

	/**
	 * Renders a brief summary of the given task including status, tags and
	 * description. This does not contain the comments of a task.
	 */
	private static void appendTaskSummary(HTMLWriter writer, Task task) {
		// List items appear in a fixed order: status, resolution, tags, description, findings.
		// Each is skipped when absent, so the list can be empty.
		writer.openElement(EHTMLElement.UL);

		appendTaskStatus(writer, task);
		appendTaskResolution(writer, task);
		appendTaskTags(writer, task);
		appendTaskDescription(writer, task);
		appendTaskFindings(writer, task);

		writer.closeElement(EHTMLElement.UL);
	}

	/**
	 * Inserts the tasks status into the mail body, if present.
	 */
	private static void appendTaskStatus(HTMLWriter writer, Task task) {
		if (task.getStatus() != null) {
			String statusText = "Status: " + task.getStatus().getReadableName();
			writer.addClosedTextElement(EHTMLElement.LI, statusText);
		}
	}

	/**
	 * Inserts the tasks resolution into the mail body, if present.
	 */
	private static void appendTaskResolution(HTMLWriter writer, Task task) {
		if (task.getResolution() != null) {
			String resolutionText = "Resolution: " + task.getResolution().getReadableName();
			writer.addClosedTextElement(EHTMLElement.LI, resolutionText);
		}
	}

	/**
	 * Inserts the list of tags into the mail body, if present.
	 */
	private static void appendTaskTags(HTMLWriter writer, Task task) {
		// `getTags()` must not return null. Every tag, including the last, is followed by "; ",
		// e.g. "Tags: a; b; ".
		if (task.getTags().size() > 0) {
			writer.openElement(EHTMLElement.LI);
			writer.addText("Tags: ");

			for (String tag : task.getTags()) {
				writer.addText(tag + "; ");
			}

			writer.closeElement(EHTMLElement.LI);
		}
	}

	/**
	 * Inserts the description of the task into the mail body, if present.
	 */
	private static void appendTaskDescription(HTMLWriter writer, Task task) {
		if (task.getDescription() != null) {
			writer.openElement(EHTMLElement.LI);
			writer.addText("Description: ");
			// The empty `BR` element breaks the line before the preformatted block.
			writer.openElement(EHTMLElement.BR);
			writer.closeElement(EHTMLElement.BR);
			// `PRE` keeps the line breaks and spacing of the description.
			writer.addClosedTextElement(EHTMLElement.PRE, task.getDescription());
			writer.closeElement(EHTMLElement.LI);
		}
	}

	/**
	 * Inserts finding IDs to the mail body, if findings are linked to the task.
	 */
	private static void appendTaskFindings(HTMLWriter writer, Task task) {
		List<String> findings = task.getFindingIds();

		// `getFindingIds()` must not return null; an empty list omits the whole findings item.
		if (findings.size() > 0) {
			writer.openElement(EHTMLElement.LI);
			writer.addText("Findings: ");
			writer.openElement(EHTMLElement.BR);
			writer.closeElement(EHTMLElement.BR);
			writer.openElement(EHTMLElement.UL);

			for (String finding : findings) {
				writer.addClosedTextElement(EHTMLElement.LI, finding);
			}

			writer.closeElement(EHTMLElement.UL);
			writer.closeElement(EHTMLElement.LI);
		}
	}

	/**
	 * Builds a basic mail layout containing a bold header and a body
	 * consisting of the given comment.
	 *
	 * @param header
	 *            the bold mail header
	 * @param comment
	 *            the task comment
	 * @return the mail as an HTML string
	 */
	private static String buildTaskCommentMail(String header, String comment) {
		StringWriter stringWriter = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter));

		appendHeader(writer, header);
		// `PRE` keeps the comment's line breaks and spacing as typed.
		writer.addClosedTextElement(EHTMLElement.PRE, comment);

		writer.close();
		return stringWriter.toString();
	}

	/**
	 * Builds a basic mail layout containing a bold header and a body
	 * consisting of the given content.
	 *
	 * @param header
	 *            the bold mail header
	 * @param content
	 *            a list of changes that will be appended to the mail
	 * @return the mail as an HTML string
	 */
	private static String buildTaskUpdateMail(String header, List<String> content) {
		StringWriter stringWriter = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter));

		appendHeader(writer, header);
		appendList(writer, content);

		writer.close();
		return stringWriter.toString();
	}

	/**
	 * Appends an {@link EHTMLElement#P} to the given writer and writes the
	 * given header as a bold text into the paragraph.
	 *
	 * @param writer
	 *            the currently used HTMLWriter
	 * @param header
	 *            the bold mail header
	 */
	private static void appendHeader(HTMLWriter writer, String header) {
		writer.openElement(EHTMLElement.P);
		writer.addClosedTextElement(EHTMLElement.B, header);
		writer.closeElement(EHTMLElement.P);
	}

	/**
	 * Appends an {@link EHTMLElement#UL} to the given writer and writes the
	 * given content as raw HTML into the list in {@link EHTMLElement#LI}s.
	 *
	 * @param writer
	 *            the currently used HTMLWriter
	 * @param content
	 *            a list of lines that will be appended to the mail
	 */
	private static void appendList(HTMLWriter writer, List<String> content) {
		writer.openElement(EHTMLElement.UL);

		for (String line : content) {
			writer.openElement(EHTMLElement.LI);
			// Unlike the other text in these mails, each line here is inserted as raw HTML without
			// escaping.
			writer.addRawString(line);
			writer.closeElement(EHTMLElement.LI);
		}

		writer.closeElement(EHTMLElement.UL);
	}

	/**
	 * Generates the subject for task change mails. This is the full name of
	 * the editor followed by the given text snippet and the task's ID and
	 * subject.
	 *
	 * @param text
	 *            the intermediate state of the task
	 * @param task
	 *            the task
	 * @param serviceInfo
	 *            information about the current service
	 * @return the mail subject
	 */
	private static String buildTaskSubject(String text, Task task, ISolmeRioServiceInfo serviceInfo) {
		StringBuilder subject = new StringBuilder();
		// The editor's full name leads the subject, so a change mail reads "<name> updated task 7:
		// '<subject>'."
		subject.append(serviceInfo.getUser().getFullName());
		subject.append(" ");
		subject.append(text);
		subject.append(" task ");
		subject.append(task.getId());
		subject.append(": '");
		subject.append(task.getSubject());
		subject.append("'.");
		return subject.toString();
	}

}
