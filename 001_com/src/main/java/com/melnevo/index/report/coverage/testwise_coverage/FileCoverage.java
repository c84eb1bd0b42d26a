package com.melnevo.index.report.coverage.testwise_coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The lines of one file covered by a test. */
public class FileCoverage {

	/** The file's name, relative to its {@link PathCoverage#path}. */
	@JsonProperty("fileName")
	public final String fileName;

	/** The covered lines as comma-separated lines and line ranges, e.g. "1-4,7". */
	@JsonProperty("coveredLines")
	public final String coveredLines;

	/**
	 * Jackson builds instances through this constructor; a property missing from the JSON arrives
	 * here as null.
	 */
	@JsonCreator
	public FileCoverage(@JsonProperty("fileName") String fileName, @JsonProperty("coveredLines") String coveredLines) {
		this.fileName = fileName;
		this.coveredLines = coveredLines;
	}
}
