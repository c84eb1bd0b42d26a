package org.solmerio.engine.sourcecode.coverage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A probe of a decision (e.g. the condition of an if or a loop): records how often it was
 * evaluated to true and to false, and optionally the configurations it was evaluated with and
 * the MC/DC state of its conditions. Its coverable items are the two outcomes plus its
 * conditions.
 */
public class DecisionProbe extends CoverageProbeBase {

	private static final long serialVersionUID = 1L;

	/** How often the decision was evaluated to true. */
	@JsonProperty("trueExecutionCount")
	private final int trueExecutionCount;

	/** How often the decision was evaluated to false. */
	@JsonProperty("falseExecutionCount")
	private final int falseExecutionCount;

	/** The configurations the decision was evaluated with. */
	@JsonProperty("configurations")
	private final List<DecisionProbeConfiguration> configurations = new ArrayList<>();

	/** The conditions of the decision. */
	@JsonProperty("conditions")
	private final List<McDcCondition> conditions = new ArrayList<>();

	/** Constructor. */
	@JsonCreator
	public DecisionProbe(@JsonProperty("line") int line, @JsonProperty("trueExecutionCount") int trueExecutionCount,
			@JsonProperty("falseExecutionCount") int falseExecutionCount) {
		// Counts are not checked; a zero or negative count counts as never evaluated to that
		// outcome.
		super(line);
		this.trueExecutionCount = trueExecutionCount;
		this.falseExecutionCount = falseExecutionCount;
	}

	/** Adds a configuration. */
	public void addConfiguration(DecisionProbeConfiguration configuration) {
		// Configurations are kept for reporting only and do not change the coverable or covered
		// counts.
		configurations.add(configuration);
	}

	/** Adds a condition. */
	public void addCondition(McDcCondition condition) {
		conditions.add(condition);
	}

	/** @see #trueExecutionCount */
	public int getTrueExecutionCount() {
		return trueExecutionCount;
	}

	/** @see #falseExecutionCount */
	public int getFalseExecutionCount() {
		return falseExecutionCount;
	}

	/** @see #configurations */
	public List<DecisionProbeConfiguration> getConfigurations() {
		// Read-only views; the lists change only through addConfiguration and addCondition.
		return Collections.unmodifiableList(configurations);
	}

	/** @see #conditions */
	public List<McDcCondition> getConditions() {
		return Collections.unmodifiableList(conditions);
	}

	@Override
	public int getCoverableCount() {
		// Two outcomes plus one item per condition: three conditions give 5 coverable items, and
		// none gives 2.
		return 2 + conditions.size();
	}

	@Override
	public int getCoveredCount() {
		int covered = 0;
		// Only whether an outcome occurred counts, not how often. True 10 and false 0 with one of
		// two conditions fulfilled gives 2 of 4 covered.
		if (trueExecutionCount > 0) {
			covered++;
		}
		if (falseExecutionCount > 0) {
			covered++;
		}
		for (McDcCondition condition : conditions) {
			if (condition.isFulfilled()) {
				covered++;
			}
		}
		return covered;
	}

	@Override
	public String toString() {
		// Reports the number of conditions but not the configurations.
		return "Decision probe in line " + getLine() + " (true: " + trueExecutionCount + ", false: "
				+ falseExecutionCount + ", conditions: " + conditions.size() + ")";
	}
}
