/*
 * Holds the metric notification rules stored as one value of the metric rule index, serialized
 * under the JSON key "rules". Rules can only be added through the package-private addRule. Callers
 * of getRules get a read-only view.
 */
package com.melnevo.index.notifications.metrics;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.notifications.INotificationRules;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** POJO storing notification rules. */
@ExportToTypeScript
public class MetricNotificationRules implements INotificationRules<MetricNotificationRule>, Serializable {

	private static final long serialVersionUID = 1L;

	/** List for the individual rules. */
	@JsonProperty("rules")
	private final List<MetricNotificationRule> rules = new ArrayList<>();

	/** Add a rule. */
	/* package */ void addRule(MetricNotificationRule rule) {
		// Appends without checking for null or duplicates, so the same rule can end up in the list
		// twice.
		rules.add(rule);
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableList<MetricNotificationRule> getRules() {
		return CollectionUtils.asUnmodifiable(rules);
	}
}
