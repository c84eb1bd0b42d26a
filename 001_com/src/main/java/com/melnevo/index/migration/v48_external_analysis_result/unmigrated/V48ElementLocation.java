package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.io.Serializable;

/** Provides a human readable location for a finding and link target. */
public class V48ElementLocation implements Serializable {

	/**
	 * Location with an id and a uniform path; only the uniform path is shown to users.
	 */
	private static final long serialVersionUID = 1L;

	/** Id of type location. */
	private String location;

	/** Human readable location. */
	private String uniformPath;

	/** Returns readable string representation for this location. */
	public String toLocationString() {
		// Returns the uniform path, not the location id, and may be null.
		return uniformPath;
	}
}
