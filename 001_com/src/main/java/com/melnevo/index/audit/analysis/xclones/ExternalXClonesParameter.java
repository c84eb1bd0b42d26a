package com.melnevo.index.audit.analysis.xclones;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Parameter object for external clone detection. */
public class ExternalXClonesParameter {

	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";

	private static final String INCLUDE_PROPERTY = "include";

	private static final String EXTERNAL_PATH_PROPERTY = "externalPath";

	private static final String MIN_LENGTH_PROPERTY = "minLength";

	private static final String EXCLUDE_PROPERTY = "exclude";

	/** Uniform path within the project. */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	public final String uniformPath;

	/** Path to the folder storing the copy of the external artifacts. */
	@JsonProperty(EXTERNAL_PATH_PROPERTY)
	public final String externalPath;

	/** Filter to include files in the external folder. */
	@JsonProperty(INCLUDE_PROPERTY)
	public final String include;

	/** Filter to exclude files in the external folder. */
	@JsonProperty(EXCLUDE_PROPERTY)
	public final String exclude;

	/** Minimum clone length in tokens. */
	@JsonProperty(MIN_LENGTH_PROPERTY)
	public final int minLength;

	/**
	 * All five properties are read from the job's JSON parameter.
	 */
	@JsonCreator
	public ExternalXClonesParameter(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(EXTERNAL_PATH_PROPERTY) String externalPath,
			@JsonProperty(INCLUDE_PROPERTY) String include, @JsonProperty(EXCLUDE_PROPERTY) String exclude,
			@JsonProperty(MIN_LENGTH_PROPERTY) int minLength) {
		// No checks are made here; null include or exclude makes file collection fail when
		// splitting.
		this.uniformPath = uniformPath;
		this.externalPath = externalPath;
		this.include = include;
		this.exclude = exclude;
		// Clone classes shorter than this normalized length are not reported.
		this.minLength = minLength;
	}
}
