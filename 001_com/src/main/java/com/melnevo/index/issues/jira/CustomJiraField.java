package com.melnevo.index.issues.jira;

import java.io.Serializable;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Represents a custom field of a Jira issue. Both the field id and its name
 * are required as the former is used by Jira to provide information on the
 * field, while the latter is used by a human to identify it.
 */
public class CustomJiraField implements Serializable {

	/**
	 * The serialVersionUID
	 */
	private static final long serialVersionUID = 1L;

	/** The name of the custom field */
	private final String name;

	/** Identifies whether the field is a user field */
	private final boolean isUser;

	/** The id of the custom field */
	private final String fieldId;

	/**
	 * @param name
	 *            The name of the field
	 * @param fieldId
	 *            The id of the field
	 * @param isUser
	 *            Identifies whether the field is a user field
	 */
	public CustomJiraField(String name, String fieldId, boolean isUser) {
		// The argument order is (name, fieldId, isUser), while the fields are declared in a
		// different order. Callers must not swap name and fieldId.
		this.name = name;
		this.isUser = isUser;
		this.fieldId = fieldId;
	}

	/**
	 * @return The id of the field
	 */
	public String getFieldId() {
		return fieldId;
	}

	/**
	 * @return The name of the field
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return Whether the field is user field
	 */
	public boolean isUser() {
		return isUser;
	}

	/**
	 * get a list with the names of the given fields
	 */
	public static List<String> getNames(List<CustomJiraField> fields) {
		// The result keeps the order of the input list, one entry per field, so it lines up index
		// by index with getFieldIds.
		return CollectionUtils.map(fields, CustomJiraField::getName);
	}

	/**
	 * get a list with the ids of the given fields
	 */
	public static List<String> getFieldIds(List<CustomJiraField> fields) {
		// The result has the same order and size as getNames, so the two lists can be zipped.
		return CollectionUtils.map(fields, CustomJiraField::getFieldId);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		// Used only for display and logging. Nothing parses this format.
		return "CustomJiraField [name=" + name + ", isUser=" + isUser + ", fieldId=" + fieldId + "]";
	}
}
