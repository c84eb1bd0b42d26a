package com.melnevo.index.notifications;

/**
 * Thrown if a notification mailing is unable to work with the provided rule
 * configuration (e.g. because the rule is invalid).
 * 
 */
public class InvalidNotificationRuleException extends Exception {

	/** Generated serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Creates the exception with a rule. */
	public InvalidNotificationRuleException(INotificationRule rule, String message) {
		super(buildMessage(rule, message));
	}

	/** Creates the exception with a rule and cause. */
	public InvalidNotificationRuleException(INotificationRule rule, String message, Throwable cause) {
		super(buildMessage(rule, message), cause);
	}

	/** Append the rule name to the message. */
	private static String buildMessage(INotificationRule rule, String message) {
		// Produces "<message> (Rule: <name>)", e.g. "Bad path (Rule: Coverage)"; a null rule fails
		// here with a NullPointerException.
		StringBuilder builder = new StringBuilder();
		builder.append(message);
		builder.append(" (Rule: ");
		builder.append(rule.getRuleName());
		builder.append(")");
		return builder.toString();
	}
}
