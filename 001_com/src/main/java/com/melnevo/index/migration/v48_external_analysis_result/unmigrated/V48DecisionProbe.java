package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.util.ArrayList;
import java.util.List;

/**
 * Probe capturing coverage information for decisions. Additionally, this probe can capture MC/DC data,
 * i.e. the configurations in which each of the decision's conditions were evaluated.
 */
public class V48DecisionProbe extends V48CoverageProbeBase {

	/**
	 * Counts for true and false outcomes are kept apart; configurations and conditions start empty
	 * rather than null.
	 */
	private static final long serialVersionUID = 1L;
	/** How often this probe's line was executed with a true decision value. */
	private int trueExecutionCount;
	/** How often this probe's line was executed with a false decision value. */
	private int falseExecutionCount;
	/** Stores configurations the decision was evaluated with. */
	private List<V48DecisionProbeConfiguration> configurations = new ArrayList<>();
	/** Stores information about the decision's conditions. */
	private List<V48McDcCondition> conditions = new ArrayList<>();
}
