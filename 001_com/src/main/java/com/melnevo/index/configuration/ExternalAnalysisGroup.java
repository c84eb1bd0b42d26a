package com.melnevo.index.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.solmerio.engine.service.shared.ServiceUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Describes a non-melnevo analysis group. The mapping describes which finding types should be contained in this
 * group. Therefore, it is simply a regex that is matched against every finding type and, if it matches, declares the
 * finding type as a member of this group.
 */
@ExportToTypeScript
public class ExternalAnalysisGroup implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final String GROUP_NAME_PROPERTY = "groupName";
    private static final String MAPPING_PROPERTY = "mapping";

    /** Name of the group. */
    @JsonProperty(GROUP_NAME_PROPERTY)
    private final String groupName;

    /** Mapping filter. A finding type is part of this group, if it matches this regex. */
    @JsonProperty(MAPPING_PROPERTY)
    private final String mapping;

    /** The compiled pattern. */
    @Nullable
    private transient Pattern compiledMapping;

    @JsonCreator
    public ExternalAnalysisGroup(@JsonProperty(GROUP_NAME_PROPERTY) String groupName,
            @JsonProperty(MAPPING_PROPERTY) String mapping) {
        this.groupName = groupName;
        this.mapping = mapping;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getMapping() {
        return mapping;
    }

    /**
     * Returns <code>true</code> if this group contains the findings type with the given type ID.
     */
    public boolean contains(String findingId) {
        // An unsynchronized lazy init; concurrent callers may compile the pattern twice, with the
        // same result.
        if (compiledMapping == null) {
            compiledMapping = Pattern.compile(mapping);
        }
        // matches() requires the whole finding id to match, not just a substring.
        return compiledMapping.matcher(findingId).matches();
    }

    @Override
    public int hashCode() {
        // Equality and hash use only the group name, so two groups with the same name but
        // different mappings are treated as equal.
        return groupName.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ExternalAnalysisGroup)) {
            return false;
        }
        ExternalAnalysisGroup other = (ExternalAnalysisGroup) obj;
        return other.groupName.equals(groupName);
    }

    /**
     * Checks if all identifiers are valid and returns an optional error message in case they are not valid.
     */
    public Optional<String> validateIdentifiers() {
        StringJoiner errorMessageJoiner = new StringJoiner(", ");
        // Each invalid identifier contributes one message, joined with ", "; none yields an empty
        // Optional.
        ServiceUtils.getErrorMessageForInvalidIdentifiers(getGroupName(), "Group name").ifPresent(errorMessageJoiner::add);
        ServiceUtils.getErrorMessageForInvalidIdentifiers(getMapping(), "Mapping pattern")
                .ifPresent(errorMessageJoiner::add);
        if (errorMessageJoiner.length() > 0) {
            return Optional.of(errorMessageJoiner.toString());
        }
        return Optional.empty();
    }
}
