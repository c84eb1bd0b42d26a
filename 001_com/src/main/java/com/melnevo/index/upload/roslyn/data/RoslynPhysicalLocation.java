package com.melnevo.index.upload.roslyn.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A file and a region in it. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RoslynPhysicalLocation {

	@JsonProperty("uri")
	private String fullUri;

	@JsonProperty("region")
	private RoslynTextRegion region;

	/** The file's URI as the report gives it. */
	public String getFullUri() {
		return fullUri;
	}

	/** The region in the file. */
	public RoslynTextRegion getRegion() {
		return region;
	}

	@Override
	public String toString() {
		return fullUri + " " + region;
	}
}
