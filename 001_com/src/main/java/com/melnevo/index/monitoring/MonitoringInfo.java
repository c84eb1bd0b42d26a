package com.melnevo.index.monitoring;

import java.util.HashMap;
import java.util.Map;

/** The information that is sent to the server for monitoring. */
public class MonitoringInfo {

	/** A unique ID that identifies this instance. */
	private final String instanceId;

	/**
	 * A sum that can be used to check the data was not changed during
	 * transmission.
	 */
	private final String checkSum = "##CHECKSUM-PLACEHOLDER##";

	/** Monitoring data entries as (key, value) pair. */
	private final Map<String, Double> metrics = new HashMap<>();

	/** Constructor. */
	public MonitoringInfo(String instanceId) {
		this.instanceId = instanceId;
	}

	/** Adds a metric. */
	public void addMetric(String key, double value) {
		// A repeated key overwrites the previous value.
		metrics.put(key, value);
	}

}
