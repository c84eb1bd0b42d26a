package org.solmerio.engine.sourcecode.coverage;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** One combination of condition values a decision was evaluated with, and how often. */
public class DecisionProbeConfiguration implements Serializable {

	/**
	 * Keep this value while the serialized form stays compatible; changing it makes stored
	 * instances unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** The decision value the configuration yields. */
	@JsonProperty("decisionValue")
	private final boolean decisionValue;

	/** How often the decision was evaluated with this configuration. */
	@JsonProperty("executionCount")
	private final int executionCount;

	/** Describes the configuration (the condition values). */
	@JsonProperty("description")
	private final String description;

	/** Constructor. */
	@JsonCreator
	public DecisionProbeConfiguration(@JsonProperty("decisionValue") boolean decisionValue,
			@JsonProperty("executionCount") int executionCount, @JsonProperty("description") String description) {
		// All fields are final and set only here, so a configuration never changes once built;
		// Jackson also creates instances through this constructor.
		this.decisionValue = decisionValue;
		this.executionCount = executionCount;
		this.description = description;
	}

	/** @see #decisionValue */
	public boolean getDecisionValue() {
		return decisionValue;
	}

	/** @see #executionCount */
	public int getExecutionCount() {
		return executionCount;
	}

	/** @see #description */
	public String getDescription() {
		return description;
	}
}
