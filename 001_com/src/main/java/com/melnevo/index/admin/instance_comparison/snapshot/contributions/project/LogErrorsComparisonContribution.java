package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.MaintenanceLogErrorsComparisonContribution;

import java.util.Collection;
import java.util.Map;

/**
 * Represents project logs errors.
 */
public class LogErrorsComparisonContribution extends ProjectComparisonContributionBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** JSON property name for {@link #logErrorFrequencies}. */
	private static final String LOG_ERROR_FREQUENCIES_PROPERTY = "logErrorFrequencies";

	/** Key is log error string representation, value is frequency of the log error. */
	@JsonProperty(LOG_ERROR_FREQUENCIES_PROPERTY)
	private final Multiset<String> logErrorFrequencies;

	/**
	 * Creates comparison input for maintenance log comparison.
	 *  @param contributor
	 *            contributor name.
	 * @param project
	 *            project name.
	 * @param logErrorNames
	 *            names of the log errors, one per occurrence.
	 */
	@JsonCreator
	public LogErrorsComparisonContribution(
			@JsonProperty("contributor") String contributor,
			@JsonProperty("project") String project,
			@JsonProperty(LOG_ERROR_FREQUENCIES_PROPERTY) Collection<String> logErrorNames) {
		super(contributor, project);
		// Duplicate names add to the count, so two equal entries give a frequency of 2, and a null
		// collection is not allowed here.
		this.logErrorFrequencies = HashMultiset.create(logErrorNames);
	}

	@Override
	public Map<String, String> getValues() {
        // The counting rules come from the global log-errors contribution, so the project and
        // global outputs have the same shape.
        return MaintenanceLogErrorsComparisonContribution.convertToStringMap(logErrorFrequencies);
    }
}
