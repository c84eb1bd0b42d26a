package com.melnevo.index.issues;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Result of fetching the custom fields of an issue tracker.<br>
 * Consists of a list of {@link IssueCustomField} and an error message.
 * If there are no problems accessing the connection,
 * errorMessage is empty String.
 */
@ExportToTypeScript
public class IssueCustomFieldResult {
	@JsonProperty("customFields")
	private final List<IssueCustomField> customFields;

	@JsonProperty("errorMessage")
	private final String errorMessage;

	/**
	 * Error result: the field list is empty rather than null.
	 */
	public IssueCustomFieldResult(String errorMessage) {
		customFields = Collections.emptyList();
		this.errorMessage = errorMessage;
	}

	public IssueCustomFieldResult(List<IssueCustomField> customFields) {
		this.customFields = customFields;
		// An empty message marks success, so clients test for emptiness rather than null.
		this.errorMessage = "";
	}
}
