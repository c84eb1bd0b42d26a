/*
 * Holds one named pair of local and remote values for display, serialized through three Jackson
 * properties and exported to TypeScript. Values arrive either unchanged through the JSON creator,
 * or with diff change regions wrapped in square brackets. In the second case, literal brackets are
 * escaped so that markers and text stay distinct.
 */
package com.melnevo.index.admin.instance_comparison.comparison;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.diff.DiffDescription;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

@ExportToTypeScript
public class InstanceComparisonDiffEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String NAME_PROPERTY = "name";
    private static final String LOCAL_VALUE_PROPERTY = "localValue";
    private static final String REMOTE_VALUE_PROPERTY = "remoteValue";

    @JsonProperty(NAME_PROPERTY)
    private final String name;

    @JsonProperty(LOCAL_VALUE_PROPERTY)
    private final String localValue;

    @JsonProperty(REMOTE_VALUE_PROPERTY)
    private final String remoteValue;

    /**
     * Used for JSON deserialization; it stores values unchanged, without escaping or highlighting.
     */
    @JsonCreator
    public InstanceComparisonDiffEntry(@JsonProperty(NAME_PROPERTY) String name,
                                       @JsonProperty(LOCAL_VALUE_PROPERTY) String localValue,
                                       @JsonProperty(REMOTE_VALUE_PROPERTY) String remoteValue) {
        this.name = name;
        this.localValue = localValue;
        this.remoteValue = remoteValue;
    }

    /**
     * Left change regions mark the local value and right change regions mark the remote value.
     */
    public InstanceComparisonDiffEntry(String name, String localValue, String remoteValue,
                                       DiffDescription offsets) {
        this.name = name;
        this.localValue = highlightChangeRegions(localValue, offsets.getLeftChangeRegions());
        this.remoteValue = highlightChangeRegions(remoteValue, offsets.getRightChangeRegions());
    }

    /**
     * Inserts brackets around the change regions in the given text for visual
     * highlighting. Brackets already in the text are escaped, and regions
     * separated only by whitespace are merged.
     */
    private static String highlightChangeRegions(String text, List<Integer> changeRegions) {
        // With no regions, nothing is bracketed, but literal brackets are still escaped as in
        // highlighted values.
        if (changeRegions.isEmpty()) {
            return escapeBrackets(text);
        }
        // Regions are a flat list of start and end offsets, ascending and within the text. An odd
        // count throws IllegalArgumentException, and out-of-range offsets make substring throw.
        Preconditions.checkArgument(changeRegions.size() % 2 == 0, "Invalid change regions given (must be even): %s",
                changeRegions);

        StringBuilder newValue = new StringBuilder();

        newValue.append(escapeBrackets(text.substring(0, changeRegions.get(0))));

        // Between consecutive pairs, the escaped gap from the previous end to the next start is
        // copied before the next bracketed region.
        for (int i = 0; i < changeRegions.size() - 1; i += 2) {
            int regionStart = changeRegions.get(i);
            int regionEnd = changeRegions.get(i + 1);

            if (i > 0) {
                int previousRegionEnd = changeRegions.get(i - 1);
                newValue.append(escapeBrackets(text.substring(previousRegionEnd, regionStart)));
            }

            newValue.append("[");
            newValue.append(escapeBrackets(text.substring(regionStart, regionEnd)));
            newValue.append("]");
        }

        // Appends the escaped tail after the last region end.
        newValue.append(escapeBrackets(text.substring(Iterables.getLast(changeRegions))));

        // Example: text "a b c" with regions 0, 1, 2, 3 builds "[a] [b] c", which this replacement
        // turns into "[a b] c".
        return newValue.toString().replaceAll("\\](\\s+)\\[", "$1");
    }

    private static String escapeBrackets(String text) {
        return StringUtils.escapeChars(text, Arrays.asList('[', ']'));
    }

    public String getName() {
        return name;
    }

    public String getLocalValue() {
        return localValue;
    }

    public String getRemoteValue() {
        return remoteValue;
    }

    @Override
    public String toString() {
        return "InstanceComparisonDiffEntry{" +
                "name='" + name + '\'' +
                ", localValue='" + localValue + '\'' +
                ", remoteValue='" + remoteValue + '\'' +
                '}';
    }
}
