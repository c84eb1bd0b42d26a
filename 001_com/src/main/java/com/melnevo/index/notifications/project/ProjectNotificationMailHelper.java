/*
 * Builds the HTML subject and body of an email for one project notification rule and the threshold
 * violation info computed for the commit in the notification context. The subject and the content
 * are each written through an HTMLWriter into a fresh StringWriter, and the text is read back only
 * after the writer is closed. didCommitResolveViolation is the one switch between the two
 * wordings. It turns the subject suffix, the heading caption and the closing sentence into the
 * "resolved" form, and otherwise into the "new violation" form. The rule and the info are fixed at
 * construction, so every build call on one helper describes the same result.
 */
package com.melnevo.index.notifications.project;

import com.melnevo.index.notifications.ENotificationThresholdViolationResult;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.NotificationMailHelperBase;
import com.melnevo.index.notifications.NotificationThresholdViolationInfo;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;

/**
 * Class that builds the subject and content of a notification email.
 */
public class ProjectNotificationMailHelper extends NotificationMailHelperBase {

	/** The notification rule that should be notified on. */
	private final ProjectNotificationRule notificationRule;

	/** The notification threshold violation info. */
	private NotificationThresholdViolationInfo info;

	/** Constructor. */
	public ProjectNotificationMailHelper(NotificationContext notificationContext,
			ProjectNotificationRule notificationRule, NotificationThresholdViolationInfo info)
					throws StorageException {
		// The base class receives the context; revisionLink, used for the commit link in the body,
		// is a member of that base.
		super(notificationContext);
		this.notificationRule = notificationRule;
		this.info = info;
	}

	/** Builds the subject. */
	public String buildSubject() {
		StringWriter stringWriter = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter));
		writer.addRawString(notificationRule.getRuleName());
		writer.addText(" matched for commit ");
		writer.addRawString(notificationContext.getRepositoryLogEntry().getRevision());
		writer.addRawString(" in project '" + getProjectReadableName() + "'");
		// For example, a rule named "Coverage" on revision r42 in project "Core" with result
		// RESOLVED_VIOLATION yields "Coverage matched for commit r42 in project 'Core'
		// (Resolved)".
		if (didCommitResolveViolation()) {
			writer.addText(" (Resolved)");
		}
		writer.close();
		return stringWriter.toString();
	}

	/** Builds the content. */
	public String buildContent() {
		StringWriter stringWriter = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter));
		appendMailContent(writer);
		writer.close();
		return stringWriter.toString();
	}

	/** Appends the content of the mail. */
	private void appendMailContent(HTMLWriter writer) {
		// Computed once and passed on, so the heading and the closing sentence always use the same
		// wording.
		boolean didCommitResolveViolation = didCommitResolveViolation();
		String caption = "Metric Threshold Violation";
		if (didCommitResolveViolation) {
			caption += " Resolved";
		}
		writer.addClosedTextElement(EHTMLElement.H3, caption);
		writer.addText("This notification was triggered by rule ");
		writer.addText("'" + notificationRule.getRuleName() + "'");
		writer.addText(" for commit ");

		String revision = notificationContext.getRepositoryLogEntry().getRevision();
		// The revision string is both the link text and what the link refers to through
		// revisionLink.
		appendLink(writer, revisionLink, revision);
		writer.addText(":");

		appendCommitInformationBody(writer);

		writer.addClosedElement(EHTMLElement.BR);
		// The line breaks keep the value sentence and the "view commit" text as separate
		// paragraphs below the commit information.
		appendInformationContentText(writer, didCommitResolveViolation);
		writer.addClosedElement(EHTMLElement.BR);
		writer.addClosedElement(EHTMLElement.BR);
		appendViewCommitInMelnevoText(writer);
	}

	/** Checks if the commit resolved the threshold violation. */
	private boolean didCommitResolveViolation() {
		// Only RESOLVED_VIOLATION counts as resolved; every other result gets the violation
		// wording.
		return info.getResult() == ENotificationThresholdViolationResult.RESOLVED_VIOLATION;
	}

	/** Appends the information content text */
	private void appendInformationContentText(HTMLWriter writer, boolean didCommitResolveViolation) {
		writer.addText("We want to inform you that the value of metric ");
		writer.addText("'" + notificationRule.getMetricDisplayName() + "'");
		// With a previous value of 3.0 and a current value of 5.0, the text reads "changed from
		// 3.0 to 5.0". Without a previous value it reads "is now 5.0". The current value must be
		// non-null, because toString is called on it directly.
		Double oldValue = info.getPreviousValue();
		if (oldValue != null) {
			writer.addText(" changed from ");
			writer.addClosedTextElement(EHTMLElement.B, oldValue.toString());
			writer.addText(" to ");
		} else {
			writer.addText(" is now ");
		}

		writer.addClosedTextElement(EHTMLElement.B, info.getCurrentValue().toString());
		writer.addText(".");
		writer.addClosedElement(EHTMLElement.BR);

		if (didCommitResolveViolation) {
			appendResolvedContentText(writer);
		} else {
			appendViolationContentText(writer);
		}
	}

	/** Appends the text content for a new violation. */
	private void appendViolationContentText(HTMLWriter writer) {
		writer.addText("This violates the configured threshold of ");
		// The current threshold must be non-null here and in appendResolvedContentText, because
		// toString is called on it directly.
		writer.addClosedTextElement(EHTMLElement.B, info.getCurrentThreshold().toString());
		writer.addText(".");
	}

	/** Appends the text content for a resolved violation. */
	private void appendResolvedContentText(HTMLWriter writer) {
		writer.addText("This resolves a previously existing threshold violation. ");
		writer.addText("The current threshold is ");
		writer.addClosedTextElement(EHTMLElement.B, info.getCurrentThreshold().toString());
		writer.addText(".");
	}
}
