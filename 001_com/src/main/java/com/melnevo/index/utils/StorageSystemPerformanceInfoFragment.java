/*
 * Turns a supplied list of storage operation rates into system info entries, three per operation,
 * under a 5-second update interval.
 */
package com.melnevo.index.utils;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.system_info.SystemInfoEntry;
import org.solmerio.engine.index.system_info.SystemInfoFragmentBase;
import org.solmerio.engine.persistence.store.monitoring.OperationMonitor;

/**
 * System info fragment that contains the rates of all storage operations.
 */
public class StorageSystemPerformanceInfoFragment extends SystemInfoFragmentBase {

	private static final long serialVersionUID = 1L;

	/** Interval how often new values are shown. */
	public static final long UPDATE_INTERVAL_MILLIS = 5000;

	/** The rates to show. */
	private final List<OperationMonitor.OperationRates> rates;

	/** Constructor. */
	public StorageSystemPerformanceInfoFragment(List<OperationMonitor.OperationRates> rates) {
		// The list is stored as given, and its current rates are read on each conversion.
		this.rates = rates;
	}

	@Override
	public String getFragmentCaption() {
		return "Storage System Performance";
	}

	@Override
	public long getUpdateIntervalMillis() {
		return UPDATE_INTERVAL_MILLIS;
	}

	@Override
	public List<SystemInfoEntry> convertToKeyValuePairs() {
		ArrayList<SystemInfoEntry> result = new ArrayList<>();

		for (OperationMonitor.OperationRates rate : rates) {
			result.add(new SystemInfoEntry(rate.getName() + " operations per second", rate.getOperationsPerSecond()));
			result.add(new SystemInfoEntry(rate.getName() + " keys per second", rate.getKeysPerSecond()));
			// The average time is converted from seconds to milliseconds, for example 0.0025 s
			// becomes 2.5 ms.
			result.add(new SystemInfoEntry(rate.getName() + " average operation time (ms)",
					rate.getAverageOperationSeconds() * 1000));
		}

		return result;
	}
}
