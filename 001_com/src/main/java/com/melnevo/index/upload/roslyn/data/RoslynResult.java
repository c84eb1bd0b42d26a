package com.melnevo.index.upload.roslyn.data;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** One result (diagnostic) of a Roslyn analysis run. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RoslynResult {

	@JsonProperty("ruleId")
	private String ruleId;

	@JsonProperty("message")
	private String message;

	/**
	 * No empty default, unlike a run's results: a result without locations leaves this null.
	 */
	@JsonProperty("locations")
	private List<RoslynLocation> locations;

	/** The id of the rule that reported this result. */
	public String getRuleId() {
		return ruleId;
	}

	/** The result's message. */
	public String getMessage() {
		return message;
	}

	/** The locations, or null where the result has none. */
	public List<RoslynLocation> getLocations() {
		return locations;
	}

	@Override
	public String toString() {
		// A missing rule id or message prints as "null".
		return ruleId + ": " + message;
	}
}
