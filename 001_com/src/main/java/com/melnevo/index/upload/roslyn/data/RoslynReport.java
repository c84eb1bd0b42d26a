package com.melnevo.index.upload.roslyn.data;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A Roslyn error log (SARIF 1.0): the runs of the analysis tools. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RoslynReport {

	/**
	 * Stays null when the JSON has no runs key; callers check before iterating.
	 */
	@JsonProperty("runs")
	private List<RoslynAnalysisToolRun> runs;

	/** The runs, or null where the report has none. */
	public List<RoslynAnalysisToolRun> getRuns() {
		return runs;
	}
}
