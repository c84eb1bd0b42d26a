package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.io.Serializable;

/**
 * One evaluated configuration of a decision with how often it occurred.
 */
public class V48DecisionProbeConfiguration implements Serializable {
	private static final long serialVersionUID = 1L;

	private int executionCount;
	private String description;
	/** Decision value the configuration was evaluated with */
	private boolean decisionValue;
}
