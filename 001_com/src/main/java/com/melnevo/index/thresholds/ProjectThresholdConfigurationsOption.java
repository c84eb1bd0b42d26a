/*
 * Holds a project's list of threshold configurations, each tied to a time specification, and
 * checks it against storage before the option is accepted. validate(IStorageInfo) resolves each
 * entry's date through the project's baseline and revision indexes, sorts the list, rejects
 * repeated dates and requires that only the first entry has no date. It then hands the list to
 * DatedMetricThresholdConfigurations for the remaining checks. Any StorageException or
 * MetricThresholdConfigurationException raised on the way is returned as the error message instead
 * of being thrown.
 */
package com.melnevo.index.thresholds;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.melnevo.index.metrics.threshold.DatedMetricThresholdConfigurations;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.baseline.BaselineIndex;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.CustomTypeOption;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.IOptionWithStorageAwareValidation;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Option to set the default threshold configurations of a project, given as the
 * {@link #thresholdConfigurationsWithTimeSpecification}.
 */
@OptionCategory(category = EOptionCategory.THRESHOLDS)
@ExportToTypeScript
public class ProjectThresholdConfigurationsOption implements IOptionWithStorageAwareValidation {

	private static final long serialVersionUID = 1L;

	public static final String OPTION_NAME = "threshold.configurations";

	public static final String OPTION_DESCRIPTION = "Threshold Configuration List";

	/**
	 * A null list means the option was never set; ProjectThresholdConfigurationUtils then falls
	 * back to the built-in "Melnevo Default" configuration.
	 */
	@OptionFieldDescription(description = "Threshold configuration list")
	@JsonProperty("thresholdConfigurationsWithTimeSpecification")
	@CustomTypeOption
	public List<MetricThresholdConfigurationWithTimeSpecification> thresholdConfigurationsWithTimeSpecification = null;

	/** {@inheritDoc} Need storage access for checks. */
	@Override
	public String validate() {
		// Validation happens in the presence of the storage, so this is a no-op.
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public String validate(IStorageInfo storageInfo) {
		// A null list throws a NullPointerException here instead of returning a validation
		// message.
		Preconditions.checkNotNull(thresholdConfigurationsWithTimeSpecification, "Must not be null if set from the UI");

		try {
			// Dates must be evaluated first, because the two checks below read getEvaluatedDate.
			// The sort reorders the stored list in place, so the option keeps that order after
			// validation.
			evaluateDates(storageInfo);
			Collections.sort(thresholdConfigurationsWithTimeSpecification);
			ensureDatesUnique(thresholdConfigurationsWithTimeSpecification);
			ensureTimeSpecificationsCorrect(thresholdConfigurationsWithTimeSpecification);
		} catch (StorageException | MetricThresholdConfigurationException e) {
			return e.getMessage();
		}
		return DatedMetricThresholdConfigurations.areConfigurationsWithTimeSpecificationValid(
				thresholdConfigurationsWithTimeSpecification, storageInfo);
	}

	private void evaluateDates(IStorageInfo storageInfo) throws StorageException {
		BaselineIndex baselineIndex = storageInfo.getProjectStorageSystem().openProjectIndex(BaselineIndex.class,
				null);
		RepositoryRevisionIndex revisionIndex = storageInfo.getProjectStorageSystem()
				.openProjectIndex(RepositoryRevisionIndex.class, null);

		for (MetricThresholdConfigurationWithTimeSpecification entry : thresholdConfigurationsWithTimeSpecification) {
			entry.evaluateDate(baselineIndex, revisionIndex);
		}
	}

	/**
	 * Check that no two configurations are at the same date
	 */
	private static void ensureDatesUnique(
			List<MetricThresholdConfigurationWithTimeSpecification> thresholdConfigurationsWithTimeSpecification)
					throws MetricThresholdConfigurationException {
		Set<Date> usedDates = new HashSet<>();
		for (MetricThresholdConfigurationWithTimeSpecification configurationWithTimeSpecification : thresholdConfigurationsWithTimeSpecification) {
			Date date = configurationWithTimeSpecification.getEvaluatedDate();
			// HashSet.add returns false for a repeat, and it also catches two undated entries: the
			// second null add fails, giving "Date is used multiple times: null".
			if (!usedDates.add(date)) {
				throw new MetricThresholdConfigurationException("Date is used multiple times: " + date);
			}
		}
	}

	private static void ensureTimeSpecificationsCorrect(
			List<MetricThresholdConfigurationWithTimeSpecification> thresholdConfigurationsWithTimeSpecification)
					throws MetricThresholdConfigurationException {
		// An empty list passes this check.
		if (thresholdConfigurationsWithTimeSpecification.isEmpty()) {
			return;
		}
		// Checked after sorting, so the list [null, d1, d2] passes and [d1, null] fails here.
		if (thresholdConfigurationsWithTimeSpecification.get(0).getEvaluatedDate() != null) {
			throw new MetricThresholdConfigurationException(
					"Evaluated date of first threshold configuration must be null.");
		}

		// Every entry after the first needs a resolved date; only the first may be undated.
		for (MetricThresholdConfigurationWithTimeSpecification thresholdConfiguration : Iterables
				.skip(thresholdConfigurationsWithTimeSpecification, 1)) {
			if (thresholdConfiguration.getEvaluatedDate() == null) {
				throw new MetricThresholdConfigurationException(
						"Evaluated date of threshold configuration " + thresholdConfiguration
								.getThresholdConfigurationName()
								+ " can't be null.");
			}
		}
	}
}
