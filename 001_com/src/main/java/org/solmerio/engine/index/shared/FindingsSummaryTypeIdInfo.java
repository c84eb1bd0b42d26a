package org.solmerio.engine.index.shared;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The number of findings of one finding type (and how many of them are red) in a findings summary. */
public class FindingsSummaryTypeIdInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The type ID. */
	@JsonProperty("typeId")
	private final String typeId;

	/** The number of findings. */
	@JsonProperty("count")
	private final int count;

	/** The number of red findings. */
	@JsonProperty("countRed")
	private final int countRed;

	/** Constructor. */
	@JsonCreator
	public FindingsSummaryTypeIdInfo(@JsonProperty("typeId") String typeId, @JsonProperty("count") int count,
			@JsonProperty("countRed") int countRed) {
		// Stored as given. Nothing checks that countRed is at most count or that the values are
		// non-negative.
		this.typeId = typeId;
		this.count = count;
		this.countRed = countRed;
	}

	/** Returns the type ID. */
	public String getTypeId() {
		return typeId;
	}

	/** Returns the number of findings. */
	public int getCount() {
		return count;
	}

	/** Returns the number of red findings. */
	public int getCountRed() {
		return countRed;
	}
}
