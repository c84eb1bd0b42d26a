package com.melnevo.index.admin.instance_comparison.snapshot.contributions.global;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Compare the errors in the maintenance logs. This only shows which
 * maintenance worker triggers reported errors, and their frequencies. It does
 * not present any context about where the errors happened.
 */
public class MaintenanceLogErrorsComparisonContribution extends GlobalComparisonContributionBase {

	private static final long serialVersionUID = 1L;

	/** JSON property for frequencies of the log errors. */
	private static final String LOG_ERROR_FREQUENCIES_PROPERTY = "logErrorFrequencies";

	/** Multiset of worker trigger names with their error frequency. */
	@JsonProperty(LOG_ERROR_FREQUENCIES_PROPERTY)
	private final Multiset<String> logErrorFrequencies;

	@JsonCreator
	public MaintenanceLogErrorsComparisonContribution(
			@JsonProperty(CONTRIBUTOR_PROPERTY) String contributor,
			@JsonProperty(LOG_ERROR_FREQUENCIES_PROPERTY) Multiset<String> logErrorFrequencies) {
		super(contributor);
		// The multiset is stored as given, without a copy.
		this.logErrorFrequencies = logErrorFrequencies;
	}

	/**
	 * This is used by the global comparison contributor.
	 */
	public MaintenanceLogErrorsComparisonContribution(String contributor,
			Collection<String> logErrorNames) {
		super(contributor);
		// Counts repeats, so a trigger name appearing three times gets count 3.
		this.logErrorFrequencies = HashMultiset.create(logErrorNames);
	}

	@Override
	public Map<String, String> getValues() {
		return convertToStringMap(logErrorFrequencies);
	}

	/**
	 * Convert the multiset of log errors into a {@link Map} mapping log trigger
	 * names to log error frequencies.
	 */
	public static Map<String, String> convertToStringMap(
			Multiset<String> logErrorFrequencies) {
		HashMap<String, String> result = new HashMap<>();
		// One entry per distinct trigger name; an empty multiset gives an empty map, so such a
		// contribution has nothing to diff.
		for (Multiset.Entry<String> errorsForTrigger : logErrorFrequencies.entrySet()) {
			// Counts are compared as strings, e.g. a trigger with 3 errors locally and 5 remotely
			// shows as "3" against "5".
			result.put(errorsForTrigger.getElement(),
					String.valueOf(errorsForTrigger.getCount()));
		}
		return result;
	}
}
