package com.melnevo.index.metrics.threshold;

import java.util.Date;
import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Allows to specify a validity time range for a individual {@link MetricThresholdConfiguration}.
 */
public class DatedMetricThresholdConfiguration {

	/** Metric threshold configuration. */
	private final MetricThresholdConfiguration thresholdConfiguration;

	/**
	 * Date from which this configuration is valid or not present. If not present then the date given is unbounded in
	 * time.
	 */
	private final Optional<Date> startDate;

	/**
	 * Creates a dated configuration that has no date.
	 */
	public DatedMetricThresholdConfiguration(MetricThresholdConfiguration thresholdConfiguration) {
		this(thresholdConfiguration, (Date) null);
	}

	/**
	 * Creates a new entry with the given configuration having the given date as its start date.
	 */
	public DatedMetricThresholdConfiguration(MetricThresholdConfiguration thresholdConfiguration, Date validFrom) {
		CCSMAssert.isNotNull(thresholdConfiguration);
		this.thresholdConfiguration = thresholdConfiguration;
		this.startDate = Optional.ofNullable(validFrom);
	}

	public MetricThresholdConfiguration getThresholdConfiguration() {
		return thresholdConfiguration;
	}

	public Optional<Date> getStartDate() {
		return startDate;
	}

	/**
	 * Returns <code>true</code> iff this entry has a later start date than the other one.
	 */
	public boolean doesValidityStartAfter(DatedMetricThresholdConfiguration otherEntry) {
		// An entry without a start date counts as the earliest, so any entry starts after it, even
		// another undated one.
		if (!otherEntry.startDate.isPresent()) {
			return true;
		}

		// This entry is undated but the other is dated, so this one cannot start later.
		if (!startDate.isPresent()) {
			return false;
		}

		// Equal dates yield false, which makes validation reject two entries with the same start
		// date.
		return startDate.get().compareTo(otherEntry.startDate.get()) > 0;
	}

	/**
	 * Returns whether this configuration is valid after the given date. If this configuration is first in a list of
	 * entries then the validity is always <code>true</code>.
	 */
	public boolean isValidAfter(Date date) {
		// An undated entry is valid for every date; for dated entries the start date is inclusive,
		// so a date equal to the start date is valid.
		if (isFirstInList()) {
			return true;
		}

		return !date.before(startDate.get());
	}

	private boolean isFirstInList() {
		return !startDate.isPresent();
	}

	@Override
	public String toString() {
		return "DatedMetricThresholdConfiguration [thresholdConfigurationName=" + thresholdConfiguration.getName()
				+ ", validFrom=" + startDate + "]";
	}
}
