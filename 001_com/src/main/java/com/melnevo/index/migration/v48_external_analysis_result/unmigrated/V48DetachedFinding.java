package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serialized finding shape; field names and types must stay as they are for stored data to
 * deserialize.
 */
public class V48DetachedFinding implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The <em>group</em> this finding belongs to. */
	private String groupName;

	/** The <em>category</em> this finding belongs to. */
	private String categoryName;

	/** Primary location of this finding. */
	private V48ElementLocation location;

	/** Message describing the finding. */
	private String message;

	/**
	 * The assessment of the finding.
	 */
	private V48ETrafficLightColor assessment;

	/**
	 * Sibling findings, e.g. for <em>Computer Aided Software Testing
	 * (CAST)</em> rules. These are other locations that might involve the same
	 * problem.
	 */
	private List<V48ElementLocation> siblingLocations;

	/** Additional locations that are relevant for the analysis. */
	private List<V48ElementLocation> secondaryLocations;

	/** Additional properties for the finding. */
	private Map<String, Object> properties = new HashMap<>();

	/**
	 * Statement path illustrating source of the finding if the finding involves
	 * statements, e.g. for CAST rules. Can be <code>null</code> if the finding
	 * does not reference statements.
	 */
	private List<V48StatementPathElement> statementPath = null;

	/**
	 * Returns a string which specifies the unique finding group identifier.
	 * Denotes the analysis module which has created the finding.
	 * */
	public String getGroupName() {
		return groupName;
	}

	/** Returns a string which specifies the finding category. */
	public String getCategoryName() {
		return categoryName;
	}

	/** Gets the actual location where this finding applies to. */
	public V48ElementLocation getLocation() {
		return location;
	}

	/** Gets the location where this finding applies to as a string. */
	public String getLocationString() {
		// Throws NullPointerException when no location is set, which matters because the stable
		// comparator sorts by this value.
		return location.toLocationString();
	}

	/** Returns the finding message. */
	public String getMessage() {
		return message;
	}
}
