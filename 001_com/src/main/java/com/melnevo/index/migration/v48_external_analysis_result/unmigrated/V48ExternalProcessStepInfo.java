package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.io.Serializable;

import javax.annotation.Nullable;

/**
 * Represents an external process step exclusively run by external analyses
 */
public class V48ExternalProcessStepInfo implements Serializable {

	/**
	 * Count is nullable and must be checked before unboxing; time is a primitive, so it is zero
	 * when not set.
	 */
	private static final long serialVersionUID = 1L;

	private String description;

	@Nullable
	private Integer count;

	private V48Assessment assessment;

	private double time;
}
