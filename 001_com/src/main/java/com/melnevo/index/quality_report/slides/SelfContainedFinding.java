/*
 * Packs a tracked finding together with its formatted source snippet into one serializable value.
 * from() is the only public way to create one. It turns the FormattedTokenElementInfo into a
 * FindingContent and reduces the finding's ElementLocation to a FindingLocation. It then copies
 * the id, analysis timestamp, birth and death commits, and message from the finding. Every
 * constructor is private and every field is final. Jackson reads and writes the fields through the
 * property-name constants, which also name the constructor parameters.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nullable;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A more compact version of {@link TrackedFinding} that does not require any
 * extra data.
 */
@ExportToTypeScript
public class SelfContainedFinding implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String ID_PROPERTY = "id";
	private static final String ANALYSIS_TIMESTAMP_PROPERTY = "analysisTimestamp";
	private static final String BIRTH_COMMIT_PROPERTY = "birthCommit";
	private static final String DEATH_PROPERTY = "death";
	private static final String CONTENT_PROPERTY = "content";
	private static final String LOCATION_PROPERTY = "location";
	private static final String MESSAGE_PROPERTY = "message";

	@JsonProperty(ID_PROPERTY)
	private final String id;

	@JsonProperty(ANALYSIS_TIMESTAMP_PROPERTY)
	private final long analysisTimestamp;

	@JsonProperty(BIRTH_COMMIT_PROPERTY)
	private final CommitDescriptor birthCommit;

	/**
	 * Set from the constructor's deathCommit parameter but serialized under the property name
	 * death.
	 */
	@JsonProperty(DEATH_PROPERTY)
	private final CommitDescriptor death;

	@JsonProperty(CONTENT_PROPERTY)
	private final FindingContent content;

	@JsonProperty(LOCATION_PROPERTY)
	private final FindingLocation location;

	@JsonProperty(MESSAGE_PROPERTY)
	private final String message;

	@JsonCreator
	private SelfContainedFinding(
			@JsonProperty(ID_PROPERTY) String id,
			@JsonProperty(ANALYSIS_TIMESTAMP_PROPERTY) long analysisTimestamp,
			@JsonProperty(BIRTH_COMMIT_PROPERTY) CommitDescriptor birthCommit,
			@JsonProperty(DEATH_PROPERTY) CommitDescriptor deathCommit,
			@JsonProperty(CONTENT_PROPERTY) FindingContent content,
			@JsonProperty(LOCATION_PROPERTY) FindingLocation location,
			@JsonProperty(MESSAGE_PROPERTY) String message) {
		this.id = id;
		this.analysisTimestamp = analysisTimestamp;
		this.birthCommit = birthCommit;
		this.death = deathCommit;
		this.content = content;
		this.location = location;
		this.message = message;
	}

	/**
	 * Creates a new {@link SelfContainedFinding} from the given
	 * {@link TrackedFinding} and the formatted content in
	 * {@link FormattedTokenElementInfo}.
	 */
	public static SelfContainedFinding from(TrackedFinding finding, FormattedTokenElementInfo elementInfo) {
		// Builds content and location first, from elementInfo and from the finding's location. The
		// remaining five values are copied straight from the finding.
		FindingContent content = new FindingContent(elementInfo);
		FindingLocation location = FindingLocation.forElementLocation(finding.getLocation());
		return new SelfContainedFinding(
				finding.getId(),
				finding.getAnalysisTimestamp(),
				finding.getBirthCommit(),
				finding.getDeathCommit(),
				content,
				location,
				finding.getMessage());
	}

	@ExportToTypeScript
	private static class FindingContent implements Serializable {

		private static final long serialVersionUID = 1L;
		private static final String LANGUAGE_PROPERTY = "language";
		private static final String TEXT_PROPERTY = "text";
		private static final String TOKENS_PROPERTY = "tokens";
		private static final String UNIFORM_PATH_PROPERTY = "uniformPath";
		private static final String STYLES_PROPERTY = "styles";

		@JsonProperty(LANGUAGE_PROPERTY)
		private final String language;

		@JsonProperty(TEXT_PROPERTY)
		private final String text;

		@JsonProperty(TOKENS_PROPERTY)
		private final List<Integer> tokens;

		@JsonProperty(UNIFORM_PATH_PROPERTY)
		private final String uniformPath;

		@JsonProperty(STYLES_PROPERTY)
		private final List<FormattedTokenElementInfo.TokenStyle> styles;

		@JsonCreator
		private FindingContent(
				@JsonProperty(LANGUAGE_PROPERTY) String language,
				@JsonProperty(TEXT_PROPERTY) String text,
				@JsonProperty(TOKENS_PROPERTY) List<Integer> tokens,
				@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
				@JsonProperty(STYLES_PROPERTY) List<FormattedTokenElementInfo.TokenStyle> styles) {
			this.language = language;
			this.text = text;
			this.tokens = tokens;
			this.uniformPath = uniformPath;
			this.styles = styles;
		}

		private FindingContent(FormattedTokenElementInfo elementInfo) {
			// Delegates to the Jackson constructor, so both ways of building set the same five
			// fields. Language is reduced to its name() string, so it serializes as plain text.
			this(elementInfo.getLanguage().name(), elementInfo.getText(), elementInfo.getTokenStyleIndices(), elementInfo.getUniformPath(), elementInfo.getStyles());
		}
	}

	@ExportToTypeScript
	private static class FindingLocation implements Serializable {

		private static final long serialVersionUID = 1L;

		private static final String UNIFORM_PATH_PROPERTY = "uniformPath";

		private static final String RAW_START_LINE_PROPERTY = "rawStartLine";

		private static final String RAW_END_LINE_PROPERTY = "rawEndLine";

		@JsonProperty(UNIFORM_PATH_PROPERTY)
		private final String uniformPath;

		/**
		 * Null when the source location is not a TextRegionLocation; forElementLocation decides
		 * this.
		 */
		@Nullable
		@JsonProperty(RAW_START_LINE_PROPERTY)
		private final Integer rawStartLine;

		@Nullable
		@JsonProperty(RAW_END_LINE_PROPERTY)
		private final Integer rawEndLine;

		@JsonCreator
		private FindingLocation(
				@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
				@JsonProperty(RAW_START_LINE_PROPERTY) @Nullable Integer rawStartLine,
				@JsonProperty(RAW_END_LINE_PROPERTY) @Nullable Integer rawEndLine) {
			this.uniformPath = uniformPath;
			this.rawStartLine = rawStartLine;
			this.rawEndLine = rawEndLine;
		}

		private static FindingLocation forElementLocation(ElementLocation location) {
			Integer rawStartLine = null;
			Integer rawEndLine = null;

			if (location instanceof TextRegionLocation) {
				rawStartLine = ((TextRegionLocation) location).getRawStartLine();
				rawEndLine = ((TextRegionLocation) location).getRawEndLine();
			}

			return new FindingLocation(location.getUniformPath(), rawStartLine, rawEndLine);
		}
	}
}
