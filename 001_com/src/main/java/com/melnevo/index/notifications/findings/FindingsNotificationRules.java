/*
 * Holds the list of findings notification rules that is stored as one value of the findings rule
 * index and read back by the findings notifier. Jackson maps the list under the key "rules".
 */
package com.melnevo.index.notifications.findings;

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
public class FindingsNotificationRules implements INotificationRules<FindingsNotificationRule>, Serializable {

	private static final long serialVersionUID = 1L;

	/** List for the individual rules. */
	@JsonProperty("rules")
	private final List<FindingsNotificationRule> rules = new ArrayList<>();

	/** {@inheritDoc} */
	@Override
	public UnmodifiableList<FindingsNotificationRule> getRules() {
		// Callers get a read-only view, and no method here adds rules.
		return CollectionUtils.asUnmodifiable(rules);
	}
}
