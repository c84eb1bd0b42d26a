package com.melnevo.index.task;

import com.melnevo.core.mail.MailUtils;
import com.melnevo.index.option.UserOptionIndex;
import com.melnevo.index.option.UserOptionRegistry;

import java.util.Collections;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Sends notifications only to users who have configured their email address and
 * added the given Notification Event to the Notification Settings.
 *
 * @see TaskNotificationOption
 */
public class TaskChangeNotifier {

	private final Task task;
	private final User user;
	private final SchemaAwareStorageSystem globalStorageSystem;
	private final ILogger logger;

	private final UserOptionIndex userOptionIndex;
	private final UserIndex userIndex;

	public TaskChangeNotifier(Task task, ISolmeRioServiceInfo serviceInfo) throws StorageException {
		this.task = task;
		this.user = serviceInfo.getUser();
		this.globalStorageSystem = serviceInfo.getGlobalStorageSystem();
		this.logger = serviceInfo.getLogger();

		// Both indexes are opened once here, so lookups for the assignee and the author reuse the
		// same handles.
		this.userOptionIndex = globalStorageSystem.openGlobalIndex(UserOptionIndex.class, null);
		this.userIndex = globalStorageSystem.openGlobalIndex(UserIndex.class, null);
	}

	/**
	 * Sends all the Participants of a Task a Mail notification concerning the given Event.
	 */
	public void sendNotificationsToParticipants(String subject, String htmlMessage,
			TaskNotificationOption.ETaskNotificationEvent notificationEvent) throws StorageException {

		// Assignee is handled before author, and there is no de-duplication: when both name the
		// same user, that user goes through the checks and sending twice.
		sendNotificationIfReceiverQualifies(task.getAssignee(), subject, htmlMessage, notificationEvent);
		sendNotificationIfReceiverQualifies(task.getAuthor(), subject, htmlMessage, notificationEvent);
	}

	/**
	 * Will send notification only if the receiver is set and is not the acting
	 * user, has previously entered an email address and enabled notifications
	 * for the given event.
	 */
	private void sendNotificationIfReceiverQualifies(String receiver, String subject, String htmlMessage,
			TaskNotificationOption.ETaskNotificationEvent notificationEvent) throws StorageException {

		if (doesQualifyAsReceiver(receiver, user)) {
			sendNotificationIfReceiverAllows(receiver, notificationEvent, subject, htmlMessage);
		}
	}

	private static boolean doesQualifyAsReceiver(String receiver, User user) {
		// The acting user never gets a mail about their own action. The match is exact
		// `String.equals` on the username, and a null receiver is skipped.
		return receiver != null && !user.getUsername().equals(receiver);
	}

	private void sendNotificationIfReceiverAllows(String receiver,
			TaskNotificationOption.ETaskNotificationEvent notificationEvent, String subject, String htmlMessage)
			throws StorageException {

		// The option check runs before the user and email lookup, so a receiver without this event
		// enabled never touches the user index.
		TaskNotificationOption taskNotificationOption = getTaskNotificationOption(receiver, userOptionIndex);

		// With all option flags false the set is empty and nothing is sent.
		if (taskNotificationOption.getTaskNotificationEvents().contains(notificationEvent)) {
			sendNotification(receiver, subject, htmlMessage);
		}
	}

	/**
	 * Returns the {@link TaskNotificationOption} option of the given user-ID.
	 */
	private static TaskNotificationOption getTaskNotificationOption(String username, UserOptionIndex userOptionIndex)
			throws StorageException {

		UserOptionRegistry userOptionRegistry = UserOptionRegistry.getInstance();
		return userOptionRegistry.getOption(username, TaskNotificationOption.OPTION_NAME, null,
				TaskNotificationOption.class, userOptionIndex);
	}

	/**
	 * Sends an email to notify the users about the given subject and message.
	 */
	private void sendNotification(String usernameReceiver, String subject, String htmlMessage) {
		// Mail and storage failures are logged and swallowed here, so a failure for one receiver
		// still lets the other be tried. Only errors from the option lookup propagate to the
		// caller.
		try {
			User user = userIndex.getValue(usernameReceiver);

			if (user == null) {
				logWarning("User could not be found.");
				return;
			}

			// A null or empty address both abort sending with a warning.
			if (StringUtils.isEmpty(user.getEmailAddress())) {
				logWarning("No receiver email address was provided.");
				return;
			}

			MailUtils mailUtils = MailUtils.createMailUtils(globalStorageSystem);
			mailUtils.sendHtmlMail(Collections.singletonList(user.getEmailAddress()), subject, htmlMessage,
					globalStorageSystem);
		} catch (MailUtils.MailException | StorageException e) {
			logger.error("Email sending failed: " + e.getMessage(), e);
		}
	}

	private void logWarning(String message) {
		logger.warn("Email sending aborted: " + message);
	}

}
