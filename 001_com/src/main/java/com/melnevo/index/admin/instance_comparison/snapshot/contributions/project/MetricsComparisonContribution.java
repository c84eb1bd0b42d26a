package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;

/**
 * Contains metrics
 */
public class MetricsComparisonContribution extends ProjectComparisonContributionBase {

    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /** JSON property name for {@link #schema}. */
    private static final String SCHEMA_PROPERTY = "schema";

    /** JSON property name for {@link #entry}. */
    private static final String ENTRY_PROPERTY = "entry";

    /** Schema of provided metric directory entry. */
    @JsonProperty(SCHEMA_PROPERTY)
    private final MetricDirectorySchema schema;

    /** Metrics entry. */
    @JsonProperty(ENTRY_PROPERTY)
    private final MetricDirectoryEntry entry;

    /**
     * Creates comparison input for maintenance metrics comparison.
     *  @param contributor
     *            contributor name.
     * @param project
     *            project name.
     * @param schema
     *            schema of the metric entry.
     * @param entry
     *            metrics entry.
     */
    @JsonCreator
    public MetricsComparisonContribution(
            @JsonProperty("contributor") String contributor,
            @JsonProperty("project") String project,
            @JsonProperty(SCHEMA_PROPERTY) MetricDirectorySchema schema,
            @JsonProperty(ENTRY_PROPERTY) MetricDirectoryEntry entry) {
        super(contributor, project);
        this.schema = schema;
        this.entry = entry;
    }

    @Override
    public Map<String, String> getValues() {
        Map<String, String> result = new HashMap<>();
        // One output key is written for each schema entry, so the schema must not be null, while
        // the entry may be.
        for (int i = 0; i < this.schema.size(); i++) {
            // The placeholder is used when the entry is missing, when it has fewer values than the
            // schema, or when a value is null, so these three cases look the same in the output.
            String value = "<not found>";
            if (this.entry != null) {
                Object[] entryValues = this.entry.getValues();
                if (entryValues != null && i < entryValues.length) {
                    Object entryValue = entry.getValue(i);
                    value = Optional.ofNullable(entryValue).map(String::valueOf).orElse("<not found>");
                }
            }
            // Two schema entries with the same name write to the same key, and the later one wins.
            result.put(schema.getEntry(i).getName(), value);
        }
        return result;
    }

}
