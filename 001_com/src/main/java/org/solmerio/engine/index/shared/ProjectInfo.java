package org.solmerio.engine.index.shared;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Basic information about a project: its ID, readable name and whether it is being deleted or reanalyzed. */
public class ProjectInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The ID of the project. */
	@JsonProperty("id")
	private final String id;

	/** The readable name of the project. */
	@JsonProperty("name")
	private final String name;

	/** Whether the project is being deleted or reanalyzed (and must not be touched by other jobs). */
	@JsonProperty("deletingOrReanalyzing")
	private final boolean deletingOrReanalyzing;

	/** Constructor. */
	@JsonCreator
	public ProjectInfo(@JsonProperty("id") String id, @JsonProperty("name") String name,
			@JsonProperty("deletingOrReanalyzing") boolean deletingOrReanalyzing) {
		this.id = id;
		this.name = name;
		// The flag is fixed at construction, so an instance shows the project's state only as of
		// its creation. A new instance is needed to see a change.
		this.deletingOrReanalyzing = deletingOrReanalyzing;
	}

	/** Returns the ID. */
	public String getId() {
		return id;
	}

	/** Returns the readable name. */
	public String getName() {
		return name;
	}

	/** Returns whether the project is being deleted or reanalyzed. */
	public boolean isDeletingOrReanalyzing() {
		return deletingOrReanalyzing;
	}

	@Override
	public String toString() {
		// The name comes first and the ID follows in parentheses, e.g. "Demo (p1)".
		return name + " (" + id + ")";
	}
}
