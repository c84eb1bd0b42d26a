package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.Nullable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The profile of a {@link QualityReport}. It contains properties that are
 * shared by all report slides. In practice the baselines and threshold profile.
 * In addition, a default project setting is stored which specifies which project
 * path a slide uses by default.
 * 
 */
@ExportToTypeScript
public class ReportProfile implements Serializable {

	/** The serialVersionUID for saving and loading from the index. */
	private static final long serialVersionUID = 1L;

	/** Property key. */
	private static final String PROPERTY_THRESHOLD_PROFILE = "thresholdProfileName";

	/** Property key. */
	private static final String PROPERTY_TYPED_BASELINE = "baselineWithType";

	/** Property key. */
	private static final String PROPERTY_TYPED_END = "endWithType";

	/** Property key. */
	private static final String PROPERTY_DEFAULT_SETTING = "defaultProjectSetting";

	/** The identifier of the threshold profile that the report relies on. */
	@JsonProperty(PROPERTY_THRESHOLD_PROFILE)
	private final String thresholdProfileName;

	/**
	 * The type of the baseline. In case it is a baseline, the name of the baseline is
	 * saved here.
	 */
	@JsonProperty(PROPERTY_TYPED_BASELINE)
	private final ReportPointInTime baselineWithType;

	/**
	 * The type of the end point. In case it is a baseline, the name of the baseline is
	 * saved here.
	 */
	@JsonProperty(PROPERTY_TYPED_END)
	private final ReportPointInTime endWithType;

	/** The default project setting that slides should use. */
	@JsonProperty(PROPERTY_DEFAULT_SETTING)
	private final ProjectBranchPath defaultProjectSetting;

	/** Jackson Constructor */
	@JsonCreator
	public ReportProfile(@JsonProperty(PROPERTY_THRESHOLD_PROFILE) String thresholdProfileName,
						 @JsonProperty(PROPERTY_TYPED_BASELINE) ReportPointInTime baselineWithType,
						 @JsonProperty(PROPERTY_TYPED_END) ReportPointInTime endWithType,
						 @JsonProperty(PROPERTY_DEFAULT_SETTING) ProjectBranchPath defaultProjectSetting) {
		// No argument is checked, so every getter may return null when the JSON omits that
		// property.
		this.thresholdProfileName = thresholdProfileName;
		this.baselineWithType = baselineWithType;
		this.endWithType = endWithType;
		this.defaultProjectSetting = defaultProjectSetting;
	}

	/** Gets the name of the threshold profile */
	public String getThresholdProfileName() {
		return thresholdProfileName;
	}

	/** Gets the type of the reports start point */
	public ReportPointInTime getBaselineWithType() {
		return baselineWithType;
	}

	/** Gets the type of the reports end point */
	public ReportPointInTime getEndWithType() {
		return endWithType;
	}

	/**
	 * Gets the default project setting which is used as template for new slides
	 * in the report.
	 */
	public ProjectBranchPath getDefaultProjectSetting() {
		return defaultProjectSetting;
	}

	@Override
	public int hashCode() {
		// All four fields, in step with equals. ReportPointInTime and ProjectBranchPath need their
		// own equals and hashCode for profiles to compare by content.
		return Objects.hash(thresholdProfileName, baselineWithType, endWithType, defaultProjectSetting);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof ReportProfile)) {
			return false;
		}
		ReportProfile other = (ReportProfile) obj;
		// Null-safe for each field, so two profiles whose fields are all null are equal.
		return Objects.equals(thresholdProfileName, other.thresholdProfileName)
				&& Objects.equals(baselineWithType, other.baselineWithType)
				&& Objects.equals(endWithType, other.endWithType)
				&& Objects.equals(defaultProjectSetting, other.defaultProjectSetting);
	}

	/**
	 * Denotes which type of reference is used inside a {@link ReportProfile}.
	 */
	@ExportToTypeScript
	public enum EReportBaselineType {
		/** Report uses a revision */
		REVISION,
		/** Report uses a baseline */
		BASELINE,
		/** Report uses a timestamp */
		TIMESTAMP;
	}

	/**
	 * <p>
	 * The type of a baseline. Contains the following fields:
	 * </p>
	 * <ul>
	 * <li>Type: Type of the point in time. Denotes whether it references a
	 * timestamp, revision or finished baseline</li>
	 * <li>Timestamp: Contains a timestamp (or revision timestamp) for revision
	 * and branch based baselineTypes.</li>
	 * </ul>
	 */
	@ExportToTypeScript
	public static class ReportPointInTime implements Serializable {

		/** The serialVersionUID for saving and loading from the index. */
		private static final long serialVersionUID = 1L;

		/** The property name for the {@link #type} attribute. */
		private static final String PROPERTY_TYPE = "type";

		/** The property name for the {@link #timestamp} attribute. */
		private static final String PROPERTY_TIMESTAMP = "timestamp";

		/** The property name for the {@link #name} attribute. */
		private static final String PROPERTY_NAME = "name";

		/**
		 * Type of the point in time. Denotes whether it references a timestamp,
		 * revision or finished baseline
		 */
		@JsonProperty(PROPERTY_TYPE)
		private final EReportBaselineType type;

		/**
		 * Contains a timestamp (or revision timestamp) for revision and branch
		 * based baselineTypes.
		 */
		@JsonProperty(PROPERTY_TIMESTAMP)
		private final long timestamp;

		/** Contains the name/branch path/ which this point is bound to. */
		@JsonProperty(PROPERTY_NAME)
		@Nullable
		private final String name;

		/** Jackson Constructor */
		@JsonCreator
		public ReportPointInTime(@JsonProperty(PROPERTY_TYPE) EReportBaselineType type,
								 @JsonProperty(PROPERTY_TIMESTAMP) long timestamp, @JsonProperty(PROPERTY_NAME) String name) {
			// timestamp is a primitive, so JSON without it yields 0. type is written by constant
			// name in both JSON and Java serialization, so renaming an EReportBaselineType
			// constant makes stored profiles unreadable.
			this.type = type;
			this.timestamp = timestamp;
			this.name = name;
		}

		/** Gets the type of the point in time */
		public EReportBaselineType getType() {
			return type;
		}

		/** Gets the timestamp for the point in time */
		public long getTimestamp() {
			return timestamp;
		}

		/** Gets the name of the reference (name of baseline, revision id,...) */
		@Nullable
		public String getName() {
			return name;
		}

		@Override
		public int hashCode() {
			// Hashes all three fields, in step with equals; timestamp is boxed.
			return Objects.hash(type, timestamp, name);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (!(obj instanceof ReportPointInTime)) {
				return false;
			}
			ReportPointInTime other = (ReportPointInTime) obj;
			// name may be null, and Objects.equals treats two nulls as equal.
			return Objects.equals(type, other.type) && Objects.equals(timestamp, other.timestamp)
					&& Objects.equals(name, other.name);
		}

	}
}
