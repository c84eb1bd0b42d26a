package com.melnevo.index.report.generic;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.report.parser.ReportParserException;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nullable;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Bean that stores external finding data for a single location.
 */
public class ExternalFindingData {

	/** The rule id. */
	@JsonProperty("findingTypeId")
	private String findingTypeId;

	/** The finding message. */
	@JsonProperty("message")
	private String message;

	/** The assessment (if none is set YELLOW is used). */
	@JsonProperty("assessment")
	@Nullable
	private ETrafficLightColor assessment = null;

	/** The start offset */
	@JsonProperty("startOffset")
	@Nullable
	private Integer startOffset = null;

	/** The end offset */
	@JsonProperty("endOffset")
	@Nullable
	private Integer endOffset = null;

	/** The start line */
	@JsonProperty("startLine")
	@Nullable
	private Integer startLine = null;

	/** The end line */
	@JsonProperty("endLine")
	@Nullable
	private Integer endLine = null;

	/** The qualified findig location (as an alternative to offet based finding) */
	@JsonProperty("identifier")
	@Nullable
	private String identifier;
	
	/** The finding properties. */
	@JsonProperty("findingProperties")
	@Nullable
	private Map<String, Object> findingProperties;

	@Override
	public String toString() {
		return "ExternalFindingData [findingTypeId=" + findingTypeId + ", message=" + message
				+ ", assessment=" + assessment + ", startOffset=" + startOffset + ", endOffset="
				+ endOffset + ", startLine=" + startLine + ", endLine=" + endLine + "]";
	}

	/** @see #findingTypeId */
	public String getFindingTypeId() {
		return findingTypeId;
	}

	/** @see #message */
	public String getMessage() {
		return message;
	}

	/** @see #assessment */
	public ETrafficLightColor getAssessment() {
		// A missing assessment is reported as YELLOW and never as null.
		if (assessment == null) {
			return ETrafficLightColor.YELLOW;
		}
		return assessment;
	}

	/** @see #startOffset */
	public Integer getStartOffset() {
		return startOffset;
	}

	/** @see #endOffset */
	public Integer getEndOffset() {
		return endOffset;
	}

	/** @see #startLine */
	public Integer getStartLine() {
		return startLine;
	}

	/** @see #endLine */
	public Integer getEndLine() {
		return endLine;
	}

	/** @see #identifier */
	public String getIdentifier() {
		return identifier;
	}

	/** Validates the data. */
	public void validate() throws ReportParserException {
		// Empty and null are rejected alike for type id and message.
		if (StringUtils.isEmpty(findingTypeId)) {
			throw new ReportParserException("The finding's attribute findingTypeId may not be empty/null! (" + toString() + ")");
		}
		if (StringUtils.isEmpty(message)) {
			throw new ReportParserException("The finding's message may not be empty! (" + toString() + ")");
		}

		// Offsets are all or nothing: exactly one of the two offsets being set is rejected, while
		// both missing is allowed and means line- or identifier-based.
		if (startOffset == null && endOffset != null || startOffset != null && endOffset == null) {
			throw new ReportParserException("When using finding offsets, both need to"
					+ " be non-null! (" + toString() + ")");
		}
	}

	/** @see #findingProperties */
	public Map<String, Object> getProperties() {
		// Never returns null, so callers can iterate without checking.
		if (findingProperties == null) {
			return Collections.emptyMap();
		}
		return findingProperties;
	}
}
