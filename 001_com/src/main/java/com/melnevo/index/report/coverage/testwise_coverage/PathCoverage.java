package com.melnevo.index.report.coverage.testwise_coverage;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The files covered by a test below one production root path. */
public class PathCoverage {

	/** The root path that the files' names are relative to. */
	@JsonProperty("path")
	public final String path;

	/** The covered files. */
	@JsonProperty("files")
	public final List<FileCoverage> files;

	/**
	 * Jackson builds instances through this constructor.
	 */
	@JsonCreator
	public PathCoverage(@JsonProperty("path") String path, @JsonProperty("files") List<FileCoverage> files) {
		this.path = path;
		// A missing files property becomes an empty list, so callers can iterate without a null
		// check.
		this.files = files == null ? new ArrayList<>() : files;
	}
}
