package org.solmerio.engine.sourcecode.coverage;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A condition of a decision for modified condition/decision coverage (MC/DC): fulfilled if the
 * tests showed that the condition independently affects the decision.
 */
public class McDcCondition implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Whether the MC/DC criterion is fulfilled for the condition. */
	@JsonProperty("fulfilled")
	private final boolean fulfilled;

	/** Describes the condition. */
	@JsonProperty("description")
	private final String description;

	/** Constructor. */
	@JsonCreator
	public McDcCondition(@JsonProperty("fulfilled") boolean fulfilled, @JsonProperty("description") String description) {
		// Both fields are final and set only here; Jackson creates instances through this
		// constructor using the same property names.
		this.fulfilled = fulfilled;
		this.description = description;
	}

	/** @see #fulfilled */
	public boolean isFulfilled() {
		return fulfilled;
	}

	/** @see #description */
	public String getDescription() {
		return description;
	}
}
