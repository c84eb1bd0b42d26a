package org.solmerio.engine.sourcecode.coverage;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Base class of coverage probes: a point in the code (given by its line) whose execution a
 * coverage tool reports. Each probe contributes a number of coverable items, of which some are
 * covered.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({ @JsonSubTypes.Type(value = SimpleStatementCoverageProbe.class, name = "statement"),
		@JsonSubTypes.Type(value = DecisionProbe.class, name = "decision") })
public abstract class CoverageProbeBase implements Serializable {

	// Also written as JSON with a "type" property; a new subclass needs a JsonSubTypes entry to be
	// read back.
	private static final long serialVersionUID = 1L;

	/** The line (1-based) of the probe. */
	@JsonProperty("line")
	private int line;

	/** Constructor. */
	protected CoverageProbeBase(int line) {
		this.line = line;
	}

	/** @see #line */
	public int getLine() {
		return line;
	}

	/** @see #line */
	public void setLine(int line) {
		this.line = line;
	}

	/** Returns the number of coverable items of this probe. */
	public abstract int getCoverableCount();

	/** Returns the number of covered items of this probe. */
	public abstract int getCoveredCount();

	/** Returns the coverage of the probe's line. */
	public ELineCoverage getLineCoverage() {
		// With no covered item the line is not covered, even when the probe has no coverable items
		// at all.
		int covered = getCoveredCount();
		if (covered == 0) {
			return ELineCoverage.NOT_COVERED;
		}
		// Example: a decision with two conditions has 4 items; 3 covered gives partial. Covered at
		// or above coverable gives fully covered.
		if (covered < getCoverableCount()) {
			return ELineCoverage.PARTIALLY_COVERED;
		}
		return ELineCoverage.FULLY_COVERED;
	}
}
