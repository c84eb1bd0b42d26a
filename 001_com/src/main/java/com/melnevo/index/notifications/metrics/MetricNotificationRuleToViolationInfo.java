/*
 * Pairs a metric rule with the threshold violation info it produced. The mail helper uses it to
 * print the rule's name and metric next to the threshold, the old value and the current value.
 */
package com.melnevo.index.notifications.metrics;

import com.melnevo.index.notifications.NotificationThresholdViolationInfo;

public class MetricNotificationRuleToViolationInfo {

	private final MetricNotificationRule rule;

	private final NotificationThresholdViolationInfo thresholdViolationInfo;

	/** Constructor. */
	public MetricNotificationRuleToViolationInfo(MetricNotificationRule rule,
			NotificationThresholdViolationInfo thresholdViolationInfo) {
		this.rule = rule;
		this.thresholdViolationInfo = thresholdViolationInfo;
	}

	public MetricNotificationRule getRule() {
		return rule;
	}

	public NotificationThresholdViolationInfo getInfo() {
		return thresholdViolationInfo;
	}
}
