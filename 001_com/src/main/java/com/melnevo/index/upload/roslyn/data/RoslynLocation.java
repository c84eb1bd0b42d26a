package com.melnevo.index.upload.roslyn.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A location of a Roslyn result. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RoslynLocation {

	/**
	 * Null when the location has no resultFile entry.
	 */
	@JsonProperty("resultFile")
	private RoslynPhysicalLocation resultLocation;

	/** The file and region of the result. */
	public RoslynPhysicalLocation getResultLocation() {
		return resultLocation;
	}
}
