package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Optional;
import java.util.StringJoiner;

import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.service.shared.ServiceUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * List entry containing a metric id, corresponding analysis group name and
 * {@link MetricDirectorySchemaEntry}.
 */
@ExportToTypeScript
public class MetricSchemaChangeEntry implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Property name for the metric id */
	private static final String METRIC_ID_PROPERTY = "metricId";

	/** Property name for the analysis group */
	private static final String ANALYSIS_GROUP_PROPERTY = "analysisGroup";

	/** Property name for the metric definition */
	private static final String METRIC_DEFINITION_PROPERTY = "metricDefinition";

	/** The id of the metric of this entry */
	@JsonProperty(METRIC_ID_PROPERTY)
	private final String metricId;

	/** The name of the corresponding analysis group */
	@JsonProperty(ANALYSIS_GROUP_PROPERTY)
	private final String analysisGroup;

	/**
	 * Corresponding metric definition in the metric directory of the external
	 * data
	 */
	@JsonProperty(METRIC_DEFINITION_PROPERTY)
	private final MetricDirectorySchemaEntry metricDefinition;

	/** Constructor */
	@JsonCreator
	public MetricSchemaChangeEntry(@JsonProperty(METRIC_ID_PROPERTY) String metricId,
			@JsonProperty(ANALYSIS_GROUP_PROPERTY) String analysisGroup,
			@JsonProperty(METRIC_DEFINITION_PROPERTY) MetricDirectorySchemaEntry metricDefinition) {
		this.metricId = metricId;
		this.analysisGroup = analysisGroup;
		this.metricDefinition = metricDefinition;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "MetricSchemaChangeEntry [metricId=" + metricId + ", analysisGroup=" + analysisGroup
				+ ", metricDirectoryEntry=" + metricDefinition + "]";
	}

	/** The id of the metric of this entry */
	public String getMetricId() {
		return metricId;
	}

	/** The name of the corresponding analysis group */
	public String getAnalysisGroup() {
		return analysisGroup;
	}

	/**
	 * Corresponding metric definition in the metric directory of the external
	 * data
	 */
	public MetricDirectorySchemaEntry getMetricDirectoryEntry() {
		return metricDefinition;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Identity rests on the metric id alone, matching equals; a null metric id makes hashing
		// throw.
		return metricId.hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}

		// Uses instanceof, unlike the exact class checks elsewhere, so subclass instances compare
		// equal by metric id.
		if (!(other instanceof MetricSchemaChangeEntry)) {
			return false;
		}

		// Entries with the same id but a different group or definition count as duplicates, so a
		// set keeps only the first one added.
		return metricId.equals(((MetricSchemaChangeEntry) other).metricId);
	}

	/**
	 * Validates whether the metric id, analysis group and metric entry name are
	 * valid identifiers. Returns an optional containing the errors found,
	 * separated by ", " or an empty optional otherwise.
	 */
	public Optional<String> validateIdentifiers() {
		// Gathers every failing identifier rather than stopping at the first one. For example, a
		// bad id and a bad group give "<id error>, <group error>.".
		StringJoiner errorMessageJoiner = new StringJoiner(", ");
		ServiceUtils.getErrorMessageForInvalidIdentifiers(getMetricId(), "Metric id")
				.ifPresent(errorMessageJoiner::add);
		// Throws if the metric definition is null, since its name is read directly.
		ServiceUtils.getErrorMessageForInvalidIdentifiers(getMetricDirectoryEntry().getName(), "Name")
				.ifPresent(errorMessageJoiner::add);
		ServiceUtils.getErrorMessageForInvalidIdentifiers(getAnalysisGroup(), "Group name")
				.ifPresent(errorMessageJoiner::add);

		// The trailing period is added only when at least one error was found; otherwise the
		// result is empty.
		if (errorMessageJoiner.length() > 0) {
			return Optional.of(errorMessageJoiner.toString() + ".");
		}
		return Optional.empty();
	}

}
