package com.melnevo.index.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A collection of include and exclude patterns. Used to determine which files should be included in the partition.
 */
@ExportToTypeScript
public class IncludeExcludePatterns {

    @JsonProperty("includedFilePatterns")
    private final List<String> includedFilePatterns = new ArrayList<>();

    @JsonProperty("excludedFilePatterns")
    private final List<String> excludedFilePatterns = new ArrayList<>();

    @JsonProperty("excludedContentPatterns")
    private final List<String> excludedContentPatterns = new ArrayList<>();

    @JsonProperty("textFilterPatterns")
    private final List<String> textFilterPatterns = new ArrayList<>();

    /** Mapping between file patterns and report formats to be used for different files */
    @JsonProperty("reportMappings")
    private final List<String> reportMappings = new ArrayList<>();

    @JsonProperty("partitionPattern")
    private String partitionPattern;

    /** Adds include patterns */
    public IncludeExcludePatterns appendIncludedFilePatterns(String... includes) {
        Collections.addAll(includedFilePatterns, includes);
        return this;
    }

    /** Adds exclude patterns */
    public IncludeExcludePatterns appendExcludedFilePatterns(String... excludes) {
        Collections.addAll(excludedFilePatterns, excludes);
        return this;
    }

    /** Adds content exclude patterns */
    public IncludeExcludePatterns appendExcludedContentPatterns(String... excludes) {
        Collections.addAll(excludedContentPatterns, excludes);
        return this;
    }

    /** Adds text filter patterns */
    public IncludeExcludePatterns appendTextFilterPatterns(String... filters) {
        Collections.addAll(textFilterPatterns, filters);
        return this;
    }

    /** Adds a report mapping */
    public IncludeExcludePatterns appendReportMapping(String pattern, EReportFormat reportFormat) {
        // Stored as "pattern -> FORMAT", for example "*.xml -> " followed by the enum constant
        // name.
        reportMappings.add(pattern + " -> " + reportFormat.name());
        return this;
    }

    /** Sets a partition pattern */
    public IncludeExcludePatterns withPartitionPattern(String pattern) {
        this.partitionPattern = pattern;
        return this;
    }

    /** Returns list of includes */
    public ImmutableList<String> getIncludedFilePatterns() {
        // Returns a copy, so later appends do not change a list already handed out.
        return ImmutableList.copyOf(this.includedFilePatterns);
    }

    /** Returns list of excludes */
    public ImmutableList<String> getExcludedFilePatterns() {
        return ImmutableList.copyOf(this.excludedFilePatterns);
    }

    /** Merges another set of patterns into this one. */
    public void merge(IncludeExcludePatterns patterns) {
        // A null argument leaves this object unchanged.
        if (patterns == null) {
            return;
        }

        // Lists are concatenated without removing duplicates.
        this.includedFilePatterns.addAll(patterns.includedFilePatterns);
        this.excludedFilePatterns.addAll(patterns.excludedFilePatterns);
        this.excludedContentPatterns.addAll(patterns.excludedContentPatterns);
        this.textFilterPatterns.addAll(patterns.textFilterPatterns);
        this.reportMappings.addAll(patterns.reportMappings);

        // An existing partition pattern wins; the other one is taken only when this one is unset.
        if (this.partitionPattern == null) {
            this.partitionPattern = patterns.partitionPattern;
        }
    }
}
