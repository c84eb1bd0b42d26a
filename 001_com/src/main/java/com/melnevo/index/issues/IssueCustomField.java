package com.melnevo.index.issues;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** A custom field of an issue tracker: its id, its readable name, and whether it holds users. */
@ExportToTypeScript
public class IssueCustomField {

	/** The field's id in the tracker. */
	@JsonProperty("id")
	private final String id;

	/** The field's readable name. */
	@JsonProperty("name")
	private final String name;

	/** Whether the field's values are users of the tracker. */
	@JsonProperty("userField")
	private final boolean userField;

	/** Constructor. */
	public IssueCustomField(String id, String name, boolean userField) {
		// There are no getters, so clients see these fields only under the JSON property names
		// above; renaming one changes the exported shape.
		this.id = id;
		this.name = name;
		this.userField = userField;
	}
}
