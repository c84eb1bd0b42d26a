package com.melnevo.index.thresholds;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Ordering;

import java.io.Serializable;
import java.util.Date;
import java.util.Optional;

import javax.annotation.Nullable;

import org.solmerio.engine.index.baseline.BaselineIndex;
import org.solmerio.engine.index.baseline.BaselineInfo;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

/** A {@link MetricThresholdConfiguration} along with a time at which it will be effective. */
@ExportToTypeScript
public class MetricThresholdConfigurationWithTimeSpecification
		implements Serializable, Comparable<MetricThresholdConfigurationWithTimeSpecification> {

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/**
	 * These names are shared by the field annotations and the creator parameters, so JSON keys
	 * stay identical in both directions.
	 */
	private static final String THRESHOLD_CONFIGURATION_NAME_PROPERTY = "thresholdConfigurationName";
	private static final String BASELINE_NAME_PROPERTY = "baselineName";
	private static final String TIMESTAMP_PROPERTY = "timestamp";
	private static final String REVISION_NAME_PROPERTY = "revisionName";

	/** The name of the reference {@link MetricThresholdConfiguration} in the {@link ThresholdStore}. */
	@JsonProperty(THRESHOLD_CONFIGURATION_NAME_PROPERTY)
	private final String thresholdConfigurationName;

	/**
	 * The name of the reference baseline in the {@link BaselineIndex}. The timestamp of this baseline is used to apply
	 * this configuration at this timestamp.
	 */
	@JsonProperty(BASELINE_NAME_PROPERTY)
	@Nullable
	private final String baselineName;

	/** The timestamp from which on the threshold configuration is applied. */
	@JsonProperty(TIMESTAMP_PROPERTY)
	@Nullable
	private final Long timestamp;

	/**
	 * The name of the reference revision in the Melnevo repository. The timestamp of this revision is used to apply
	 * this configuration at this timestamp.
	 */
	@JsonProperty(REVISION_NAME_PROPERTY)
	@Nullable
	private final String revisionName;

	/** The timestamp from which on this threshold configuration is applied (truncated to the begin of the day). */
	private transient Date evaluatedDate = null;

	/**
	 * True iff {@link #evaluatedDate} has been set, otherwise false. This member is necessary because evaluatedData is
	 * null for global configurations (which has been taken into account therein).
	 */
	private transient boolean isDateEvaluated = false;

	/** Create a {@link MetricThresholdConfigurationWithTimeSpecification} instance. */
	@JsonCreator
	public MetricThresholdConfigurationWithTimeSpecification(
			@JsonProperty(THRESHOLD_CONFIGURATION_NAME_PROPERTY) String thresholdConfigurationName,
			@JsonProperty(BASELINE_NAME_PROPERTY) @Nullable String baselineName,
			@JsonProperty(TIMESTAMP_PROPERTY) @Nullable Long timestamp,
			@JsonProperty(REVISION_NAME_PROPERTY) @Nullable String revisionName) {
		this.thresholdConfigurationName = thresholdConfigurationName;
		this.baselineName = baselineName;
		this.timestamp = timestamp;
		this.revisionName = revisionName;
		// A null or empty name throws IllegalArgumentException. This happens after the fields are
		// assigned, but the instance is never returned.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(thresholdConfigurationName),
				"Threshold configuration name can't be empty.");
	}

	/** @see #thresholdConfigurationName */
	public String getThresholdConfigurationName() {
		return thresholdConfigurationName;
	}

	/**
	 * Evaluates the exact date from which this threshold configuration is applied based on the {@link #baselineName},
	 * {@link #revisionName}, or {@link #timestamp}. The timestamp of the baseline or revision is queried from the given
	 * indexes and converted into a {@link Date}.
	 * <p>
	 * If neither a baseline nor a revision nor a timestamp is set, the {@link #evaluatedDate} will be null. This is the
	 * case for global configurations.
	 */
	public void evaluateDate(BaselineIndex baselineIndex, RepositoryRevisionIndex revisionIndex)
			throws StorageException {
		Preconditions.checkNotNull(baselineIndex);
		Preconditions.checkNotNull(revisionIndex);

		Date evaluatedDate;
		// Precedence is baseline, then revision, then plain timestamp. Empty names count as unset.
		if (!StringUtils.isEmpty(baselineName)) {
			evaluatedDate = evaluateForBaseline(baselineIndex);
		} else if (!StringUtils.isEmpty(revisionName)) {
			evaluatedDate = evaluateForRevision(revisionIndex);
		} else if (timestamp != null) {
			// The timestamp is interpreted as milliseconds since the epoch.
			evaluatedDate = new Date(timestamp);
		} else {
			// neither baseline, revision nor timestamp is configured => global configuration
			evaluatedDate = null;
		}
		// The result is truncated to the beginning of the day, so configurations effective on the
		// same day compare as equal.
		setEvaluatedDate(DateUtils.truncateToBeginOfDay(evaluatedDate));
	}

	/**
	 * Retrieves the baseline referenced by {@link #baselineName} from the index and extracts the timestamp as the date
	 * on which this configuration is applied.
	 */
	private Date evaluateForBaseline(BaselineIndex baselineIndex) throws StorageException, AssertionError {
		BaselineInfo baselineInfo = baselineIndex.getValue(baselineName);
		if (baselineInfo == null) {
			// An unknown baseline name is a StorageException, not a fallback to global.
			throw new StorageException("Baseline with name + " + baselineName + " does not exist.");
		}
		// Baseline timestamps must be positive.
		CCSMAssert.isFalse(baselineInfo.getTimestamp() <= 0,
				"Invalid timestamp for baseline " + baselineInfo.getName());
		return new Date(baselineInfo.getTimestamp());
	}

	/**
	 * Retrieves the revision referenced by {@link #revisionName} from the repository index and extracts the timestamp
	 * as the date on which this configuration is applied.
	 */
	private Date evaluateForRevision(RepositoryRevisionIndex revisionIndex)
			throws StorageException, AssertionError {
		long revisionTimestamp;
		// When a timestamp is also set, it overrides the revision's commit time, and the revision
		// index is not queried.
		if (timestamp != null) {
			revisionTimestamp = this.timestamp;
		} else {
			// The revision's first commit supplies the effective time.
			Optional<CommitDescriptor> commit = revisionIndex.getFirstCommit(revisionName);
			if (!commit.isPresent()) {
				throw new StorageException("Revision with name + " + revisionName + " does not exist.");
			}
			revisionTimestamp = commit.get().getTimestamp();
		}
		// Revision timestamps must be positive, whether they come from the commit or from the
		// field.
		CCSMAssert.isFalse(revisionTimestamp <= 0, "Invalid timestamp for revision " + revisionName);
		return new Date(revisionTimestamp);
	}

	/**
	 * Returns the date on which this threshold configuration is applied.
	 * <p>
	 * Note that this method can only be called after {@link #evaluateDate} has been called. If the evaluation of the
	 * {@link #evaluatedDate} didn't provide any results because neither baseline, revision nor timestamp have been set
	 * (= global configuration), <code>null</code> will be returned.
	 */
	public Date getEvaluatedDate() {
		// This throws IllegalStateException until evaluateDate or setEvaluatedDate has run. Both
		// fields are transient, so a deserialized instance must be evaluated again.
		Preconditions.checkState(isDateEvaluated, "Date must be evaluated before accessing it.");
		return evaluatedDate;
	}

	/**
	 * Sets the result of {@link #evaluateDate}.
	 */
	@VisibleForTesting
	void setEvaluatedDate(Date evaluatedDate) {
		this.evaluatedDate = evaluatedDate;
		// The flag distinguishes "evaluated to null", meaning a global configuration, from "not
		// yet evaluated".
		this.isDateEvaluated = true;
	}

	/**
	 * Sorts {@link MetricThresholdConfigurationWithTimeSpecification}s according to age.
	 * <p>
	 * {@link MetricThresholdConfigurationWithTimeSpecification}s with null {@link #getEvaluatedDate()} are ordered in
	 * front.
	 */
	@Override
	public int compareTo(MetricThresholdConfigurationWithTimeSpecification that) {
		// Both operands go through getEvaluatedDate. Comparing an unevaluated instance throws, and
		// global configurations (null date) sort first.
		return Ordering.natural().nullsFirst()
				.onResultOf(MetricThresholdConfigurationWithTimeSpecification::getEvaluatedDate).compare(this, that);
	}
}
