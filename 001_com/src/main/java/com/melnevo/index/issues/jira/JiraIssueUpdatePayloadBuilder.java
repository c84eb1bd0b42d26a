package com.melnevo.index.issues.jira;

import org.solmerio.lib.commons.string.StringUtils;
import org.json.JSONObject;

/**
 * Helper class build payload sent to JIRA for updating issues.
 */
public class JiraIssueUpdatePayloadBuilder {

	private final JSONObject payload = new JSONObject();
	private final JSONObject issueFields = new JSONObject();

	/** Add the description field to the update payload. */
	public JiraIssueUpdatePayloadBuilder withIssueDescription(String data) {
		this.issueFields.put("description", data);
		return this;
	}

	/** Add the given custom field to the update payload. */
	public JiraIssueUpdatePayloadBuilder withCustomField(String customFieldId, String data) {
		// The id is prefixed with "customfield_" only if the prefix is missing, so both "123" and
		// "customfield_123" address the same field.
		this.issueFields.put(StringUtils.ensureStartsWith(customFieldId, "customfield_"), data);
		return this;
	}

	/**
	 * Creates the update payload.
	 *
	 * @return the payload in JSON format.
	 */
	public String build() {
		// Every field update is nested under "fields" in the payload.
		return payload.put("fields", this.issueFields).toString();
	}
}
