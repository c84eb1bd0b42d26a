package org.solmerio.engine.index.issue;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** An issue metric: a name and the issue query whose number of results is the metric's value. */
public class IssueMetricDescriptor implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the metric. */
	@JsonProperty("name")
	private final String name;

	/** The issue query. */
	@JsonProperty("query")
	private final String query;

	/** Constructor. */
	@JsonCreator
	public IssueMetricDescriptor(@JsonProperty("name") String name, @JsonProperty("query") String query) {
		// Jackson builds the object through this constructor from the name and query properties,
		// since the fields are final.
		this.name = name;
		this.query = query;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the issue query. */
	public String getQuery() {
		return query;
	}

	@Override
	public String toString() {
		// Used for display only, as in "name: query".
		return name + ": " + query;
	}
}
