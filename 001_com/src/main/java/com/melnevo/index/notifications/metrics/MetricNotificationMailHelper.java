/*
 * Renders the subject line and the HTML body of a metric threshold mail by writing through an
 * HTMLWriter into a StringWriter. Each build method creates its own writer and closes it before
 * taking the string, so nothing carries over between calls except the notification context held by
 * the base class. The body consists of a heading, the base class's commit information, and a
 * bulleted list with one item per rule and its violation info. It ends with the base class's
 * view-commit text, and the order of the writer calls is the order the parts appear in the mail.
 */
package com.melnevo.index.notifications.metrics;

import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.NotificationMailHelperBase;
import com.melnevo.index.notifications.NotificationThresholdViolationInfo;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;

/** Creates the mail subject and text content for {@link MetricNotifier}. */
public class MetricNotificationMailHelper extends NotificationMailHelperBase {

	/** Constructor. */
	public MetricNotificationMailHelper(NotificationContext notificationContext) throws StorageException {
		super(notificationContext);
	}

	/** Returns the mail subject */
	public String buildSubject() {
		StringWriter stringWriter = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter));
		// The subject is a plain-text header, so the revision and project name are written unescaped.
		writer.addText("Your Melnevo notification rules matched for commit ");
		// Raw strings bypass the writer's escaping, which addText would otherwise apply.
		writer.addRawString(notificationContext.getRepositoryLogEntry().getRevision());
		writer.addRawString(" (Project: " + getProjectReadableName() + ")");
		// Closed before the string is taken, so the returned text contains everything written
		// above.
		writer.close();
		return stringWriter.toString();
	}

	/** Returns the mail content */
	public String buildContent(List<MetricNotificationRuleToViolationInfo> rulesToInfos) {
		StringWriter stringWriter = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter));
		appendMailContent(writer, rulesToInfos);
		writer.close();
		return stringWriter.toString();
	}

	/** Appends mail content */
	private void appendMailContent(HTMLWriter writer, List<MetricNotificationRuleToViolationInfo> rulesToInfos) {
		writer.addClosedTextElement(EHTMLElement.H3, "Metric Threshold Violation");
		appendCommitInformation(writer);
		writer.addClosedElement(EHTMLElement.BR);
		appendRulesBlock(writer, rulesToInfos);
		writer.addClosedElement(EHTMLElement.BR);
		writer.addClosedElement(EHTMLElement.BR);
		appendViewCommitInMelnevoText(writer);
	}

	/** Appends the rules block to the mail content */
	private static void appendRulesBlock(HTMLWriter writer, List<MetricNotificationRuleToViolationInfo> rulesToInfos) {
		// With an empty list, the mail still shows this sentence followed by an empty UL element.
		writer.addText("The following rules applied: ");
		writer.openElement(EHTMLElement.UL);
		// Items appear in the same order as the given list.
		for (MetricNotificationRuleToViolationInfo ruleToInfo : rulesToInfos) {
			appendRuleSummary(writer, ruleToInfo);
		}
		writer.closeElement(EHTMLElement.UL);
	}

	/** Appends the summary of a single rule to the mail content */
	private static void appendRuleSummary(HTMLWriter writer, MetricNotificationRuleToViolationInfo ruleToInfo) {
		MetricNotificationRule rule = ruleToInfo.getRule();
		NotificationThresholdViolationInfo info = ruleToInfo.getInfo();

		writer.openElement(EHTMLElement.LI);

		// e.g. <rule name>: Violation of threshold '<threshold>' (<metric name>)
		writer.addText(rule.getRuleName() + ": ");
		writer.addText("Violation of threshold ");
		// getCurrentThreshold and getCurrentValue must be non-null, because toString is called on
		// both.
		writer.addText("'" + info.getCurrentThreshold().toString() + "'");
		writer.addText(" (" + rule.getMetricName() + ")");

		writer.addClosedElement(EHTMLElement.BR);

		// The old value is optional; when it is null, the item skips straight to the current
		// value. For example, a previous value of 3.0 and a current value of 5.0 render as "Old
		// value: <b>3.0</b>. Current value: <b>5.0</b>."
		Double oldValue = info.getPreviousValue();
		if (oldValue != null) {
			writer.addText("Old value: ");
			writer.addClosedTextElement(EHTMLElement.B, oldValue.toString());
			writer.addText(". ");
		}

		writer.addText("Current value: ");
		writer.addClosedTextElement(EHTMLElement.B, info.getCurrentValue().toString());
		writer.addText(".");

		writer.closeElement(EHTMLElement.LI);
	}
}
