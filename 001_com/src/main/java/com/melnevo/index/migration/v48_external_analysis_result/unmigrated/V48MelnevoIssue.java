package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.io.Serializable;
import java.util.List;

/**
 * Storage version 48 shape of an issue of an issue tracker.
 */
public class V48MelnevoIssue implements Serializable {

	/**
	 * Additional field names and values are parallel lists of equal length.
	 */
	private static final long serialVersionUID = 1L;

	/** The issue id. */
	private String id;

	/** The subject. */
	private String subject;

	/** The assignee. */
	private String assignee;

	/** The author. */
	private String author;

	/** The description. */
	private String description;

	/** Creation timestamp. */
	private long created;

	/** Timestamp of the last update. */
	private long updated;

	/** The status. */
	private String status;

	/** Whether the issue is closed. */
	private boolean closed;

	/** Link to the issue. */
	private String url;

	/** Names of additional fields. */
	private List<String> additionalFieldNames;

	/** Values of additional fields, parallel to the names. */
	private List<String> additionalFieldValues;
}
