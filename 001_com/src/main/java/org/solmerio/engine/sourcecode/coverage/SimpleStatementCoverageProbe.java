package org.solmerio.engine.sourcecode.coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A probe of a single statement (e.g. a function entry or a return) that is executed or not. */
public class SimpleStatementCoverageProbe extends CoverageProbeBase {

	private static final long serialVersionUID = 1L;

	/** How often the statement was executed. */
	@JsonProperty("executionCount")
	private final int executionCount;

	/** Constructor. */
	@JsonCreator
	public SimpleStatementCoverageProbe(@JsonProperty("line") int line,
			@JsonProperty("executionCount") int executionCount) {
		super(line);
		this.executionCount = executionCount;
	}

	/** @see #executionCount */
	public int getExecutionCount() {
		return executionCount;
	}

	@Override
	public int getCoverableCount() {
		// A statement probe always stands for exactly one coverable item.
		return 1;
	}

	@Override
	public int getCoveredCount() {
		// Any positive count means covered; zero, or a negative count, means not covered.
		if (executionCount > 0) {
			return 1;
		}
		return 0;
	}

	@Override
	public String toString() {
		return "Statement probe in line " + getLine() + " executed " + executionCount + " times";
	}
}
