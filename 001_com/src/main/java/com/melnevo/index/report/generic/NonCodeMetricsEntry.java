package com.melnevo.index.report.generic;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import javax.annotation.Nullable;

import org.solmerio.engine.service.api.util.IExternalUploadRequestPart;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Bean that stores non code metrics for a single file. Besides a count, an
 * assessment and a time can be stored. Example:
 * 
 * <code><pre>
 *  {
 *      "path":"some/path/file.java",
 *      "content":"metric-key-for-this-file",
 *      "count":8
 *   }
 * </pre></code>
 */
public class NonCodeMetricsEntry implements IExternalUploadRequestPart {

	/** Attribute name */
	private static final String PATH_PROPERTY = "path";

	/** Attribute name */
	private static final String CONTENT_PROPERTY = "content";

	/** Attribute name */
	private static final String TIME_PROPERTY = "time";

	/** The path for which the data is reported. */
	@JsonProperty(PATH_PROPERTY)
	private String path;

	/** The arbitrary uploaded content. */
	@JsonProperty(CONTENT_PROPERTY)
	@Nullable
	private String content;

	/** The count. */
	@JsonProperty("count")
	@Nullable
	private Integer count;

	/** The encoded assessment (if none is set, an empty assessment is used). */
	@JsonProperty("assessment")
	@Nullable
	private Map<ETrafficLightColor, Integer> assessment;

	/** The time (optional attribute). */
	@JsonProperty(TIME_PROPERTY)
	@Nullable
	private Double time;

	/** Constructor used by Jackson. */
	@JsonCreator
	public NonCodeMetricsEntry(@JsonProperty(PATH_PROPERTY) String path,
							   @JsonProperty(CONTENT_PROPERTY) String content,
							   @JsonProperty(TIME_PROPERTY) Double time) {
		// count and assessment are not constructor parameters; Jackson sets them through their
		// annotated fields.
		this.path = path;
		this.content = content;
		this.time = time;
	}

	/** @see #content */
	public String getContent() {
		// Never returns null; a missing content becomes the empty string.
		return StringUtils.emptyIfNull(content);
	}

	/** @see #count */
	public Integer getCount() {
		return count;
	}

	/** @see #assessment */
	public Assessment getAssessment() {
		Assessment realAssessment = new Assessment();

		// A missing assessment gives an empty Assessment, never null.
		if (assessment == null) {
			return realAssessment;
		}

		for (Map.Entry<ETrafficLightColor, Integer> entry : assessment.entrySet()) {
			// Each entry adds the count for one colour.
			realAssessment.add(entry.getKey(), entry.getValue());
		}
		return realAssessment;
	}

	/** @see #time */
	public Double getTime() {
		if (time == null) {
			// A missing time is reported as 0.0.
			return 0.0;
		}

		return time;
	}

	/** Returns the path with prefix. */
	public String getUniformPath() {
		// Puts the path under the process-step prefix so these entries are kept apart from source
		// file paths.
		return FileSystemUtils.concatenatePaths(ExternalProcessStepInfo.PROCESS_PATH_PREFIX, path);
	}

}
