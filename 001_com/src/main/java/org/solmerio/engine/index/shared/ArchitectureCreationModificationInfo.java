package org.solmerio.engine.index.shared;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Who created and last modified an architecture, and when (timestamps may be null if unknown). */
public class ArchitectureCreationModificationInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The user who created the architecture. */
	@JsonProperty("createdBy")
	private final String createdBy;

	/** The creation time. */
	@JsonProperty("creationDate")
	private final Long creationDate;

	/** The user who last modified the architecture. */
	@JsonProperty("lastModifiedBy")
	private final String lastModifiedBy;

	/** The time of the last modification. */
	@JsonProperty("modificationDate")
	private final Long modificationDate;

	/** Constructor. */
	@JsonCreator
	public ArchitectureCreationModificationInfo(@JsonProperty("createdBy") String createdBy,
			@JsonProperty("creationDate") Long creationDate, @JsonProperty("lastModifiedBy") String lastModifiedBy,
			@JsonProperty("modificationDate") Long modificationDate) {
		this.createdBy = createdBy;
		this.creationDate = creationDate;
		this.lastModifiedBy = lastModifiedBy;
		this.modificationDate = modificationDate;
	}

	/** Returns the user who created the architecture. */
	public String getCreatedBy() {
		return createdBy;
	}

	/** Returns the creation time. */
	public Long getCreationDate() {
		// This may return null; unboxing it to long then throws NullPointerException.
		return creationDate;
	}

	/** Returns the user who last modified the architecture. */
	public String getLastModifiedBy() {
		return lastModifiedBy;
	}

	/** Returns the time of the last modification. */
	public Long getModificationDate() {
		return modificationDate;
	}
}
