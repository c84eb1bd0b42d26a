package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melnevo.index.admin.instance_comparison.comparison.ProjectComparisonResult;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;

import java.util.Map;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Base class for type-, project- and usually contributor-specific comparison input data.
 * This object contains the normalized and semantically aggregated or filtered key-value data that should be compared.
 * If this object is equal, then the data is considered equal.
 * The data can be accessed using {@link #getValues()}, where the keys define how the values are compared from instance to instance.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        // The names of these subtypes are used to identify the concrete class when performing polymorphic deserialization
        // and need to be adjusted if the name of any of the classes is changed
        @JsonSubTypes.Type(value = FilePathsComparisonContribution.class, name = "FilePathsComparisonContribution"),
        @JsonSubTypes.Type(value = FindingsComparisonContribution.class, name = "FindingsComparisonContribution"),
        @JsonSubTypes.Type(value = LogErrorsComparisonContribution.class, name = "LogErrorsComparisonContribution"),
        @JsonSubTypes.Type(value = MetricsComparisonContribution.class, name = "MetricsComparisonContribution"),
        @JsonSubTypes.Type(value = RepositoryActivityComparisonContribution.class, name = "RepositoryActivityComparisonContribution")})
@ExportToTypeScript
public abstract class ProjectComparisonContributionBase extends InstanceComparisonContributionBase {

    private static final long serialVersionUID = 1L;

    // Shared by the creator parameter and the field annotation so both map to the same serialized
    // key, which subclasses also use in their own creators.
    protected static final String PROJECT_PROPERTY = "project";

    /** The project for which the comparison input is collected. */
    @JsonProperty(PROJECT_PROPERTY)
    protected final String project;

    /** Constructor used for deserialization. */
    @JsonCreator
    protected ProjectComparisonContributionBase(@JsonProperty("contributor") String contributor,
            @JsonProperty(PROJECT_PROPERTY) String project) {
        super(contributor);
        this.project = project;
    }

    @Override
    public ProjectComparisonResult computeComparisonResult(InstanceComparisonContributionBase other) {
        Map<String, String> localValues = getValues();
        Map<String, String> remoteValues = other.getValues();
        // The first missing-key set holds keys only in this instance (flag true), the second keys
        // only in the other (flag false, arguments swapped). Diffs cover keys present in both.
        return new ProjectComparisonResult(contributor, project,
                computeOnlyInOneInstance(localValues, remoteValues, true),
                computeOnlyInOneInstance(remoteValues, localValues, false),
                computeDiffs(localValues, remoteValues));
    }

    /**
     * Returns the project for which this contribution data was created.
     */
    public String getProject() {
        return project;
    }

    @Override
    public String toString() {
        // Uses the project alias stored at creation, not the internal project ID.
        return "Project comparison: " + project + ", " + contributor;
    }

    /**
     * Returns a key which uniquely identifies this contribution within the corresponding snapshot.
     */
    @Override
    public String makeContributionKey() {
        // Appending the project lets one contributor appear once per project in a snapshot, e.g.
        // "<contributor key>#myProject".
        return super.makeContributionKey() + "#" + project;
    }

}
