package com.melnevo.index.metrics.threshold;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Represents a TimePoint on a {@link MetricThreshold}. This may return a null value, in case no thresholds apply at
 * this time point.
 */
@ExportToTypeScript
public class MetricThresholdTimePoint implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty("timestamp")
	private final long timestamp;

	@JsonProperty("value")
	private final Double value;

	/** Constructor */
	public MetricThresholdTimePoint(Date date, Double value) {
		// The date is kept as epoch milliseconds and a fresh Date is returned on each access, so
		// callers cannot change the stored time.
		timestamp = date.getTime();
		this.value = value;
	}

	/**
	 * @return the date of this time point.
	 */
	public Date getDate() {
		return new Date(timestamp);
	}

	/**
	 * @return the value of the {@link MetricThreshold} for this time point.
	 */
	public Double getValue() {
		// Null means no threshold applies at this time point.
		return value;
	}

}
