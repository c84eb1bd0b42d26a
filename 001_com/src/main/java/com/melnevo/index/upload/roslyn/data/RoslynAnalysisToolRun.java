package com.melnevo.index.upload.roslyn.data;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** One run of a Roslyn analysis tool: the tool and its results. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RoslynAnalysisToolRun {

	/**
	 * Null when the run has no tool entry.
	 */
	@JsonProperty("tool")
	private Tool tool;

	/**
	 * Starts empty, so a run without a results key gives an empty list.
	 */
	@JsonProperty("results")
	private List<RoslynResult> results = new ArrayList<>();

	/** The tool that made this run. */
	public Tool getTool() {
		return tool;
	}

	/** The results of this run. */
	public List<RoslynResult> getResults() {
		return results;
	}

	/** The analysis tool of a run. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Tool {

		@JsonProperty("name")
		private String name;

		/** The tool's name. */
		public String getName() {
			return name;
		}
	}
}
