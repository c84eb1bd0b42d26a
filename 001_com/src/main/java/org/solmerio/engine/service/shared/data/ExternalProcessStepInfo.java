package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import javax.annotation.Nullable;

import org.solmerio.engine.index.shared.ExternalProcessConstants;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** A single metric provided during the external process analysis. */
public class ExternalProcessStepInfo implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Default values for optional parameters */
	private static final int COUNT_DEFAULT_VALUE = 1;

	/** Name of the path for process artifacts */
	public static final String PROCESS_PATH_NAME = ExternalProcessConstants.PROCESS_PATH_NAME;
	/** Prefix of all process artifacts */
	public static final String PROCESS_PATH_PREFIX = ExternalProcessConstants.PROCESS_PATH_PREFIX;

	/** Description property name */
	private static final String DESCRIPTION_PROPERTY = "description";

	/** Count property name */
	private static final String COUNT_PROPERTY = "count";

	/** Assessment property name */
	private static final String ASSESSMENT_PROPERTY = "assessment";

	/** Time property name */
	private static final String TIME_PROPERTY = "time";

	/** Description for the metric */
	@JsonProperty(DESCRIPTION_PROPERTY)
	private final String description;

	/** Count for the metric */
	@JsonProperty(COUNT_PROPERTY)
	@Nullable
	private final Integer count;

	/** Assessment for the metric */
	@JsonProperty(ASSESSMENT_PROPERTY)
	private final Assessment assessment;

	/** Time for the metric */
	@JsonProperty(TIME_PROPERTY)
	private final double time;

	/** Constructor. */
	@JsonCreator
	public ExternalProcessStepInfo(@JsonProperty(DESCRIPTION_PROPERTY) String description,
			@JsonProperty(COUNT_PROPERTY) Integer count, @JsonProperty(ASSESSMENT_PROPERTY) Assessment assessment,
			@JsonProperty(TIME_PROPERTY) double time) {
		this.description = description;
		// Left as null when JSON omits "count", so getCountOrDefault can tell a missing count from
		// an explicit value.
		this.count = count;
		this.assessment = assessment;
		this.time = time;
	}

	/** @see #description */
	public String getDescription() {
		return description;
	}

	/** @see #assessment */
	public Assessment getAssessment() {
		return assessment;
	}

	/** @see #time */
	public double getTime() {
		return time;
	}

	/**
	 * Returns a count or the default value if the meta information does not
	 * contain a count.
	 */
	public int getCountOrDefault() {
		// A missing count reads as 1, so a step without a count still counts as one occurrence.
		if (count == null) {
			return COUNT_DEFAULT_VALUE;
		}
		return count;
	}

	/** Returns true if the given uniform path is a non-code path. */
	public static boolean isProcessArtifactPath(String uniformPath) {
		// Decided by the converted uniform path, not by comparing against PROCESS_PATH_PREFIX.
		return UniformPathCompatibilityUtil.convert(uniformPath).isNonCodePath();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Prints the stored count, which may be "null", not the defaulted value.
		return "Non-code metric: " + count + "; " + description;
	}
}
