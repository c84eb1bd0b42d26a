package com.melnevo.index.testgap.query;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.common.annotations.VisibleForTesting;

import io.swagger.v3.oas.annotations.Parameter;

import javax.ws.rs.QueryParam;

import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Options for retrieval of TGA information that are specific to one of the result
 * retrieval request types ({@link TgaResultRequest} or
 * {@link TgaIssueRequest}). These options are added to the common
 * {@link CoverageSourceParameterBase}. The parameter names are not in
 * camelCase but in lower-case, with different words separated by
 * minus signs (e.g. "merge-request-mode").
 */
public class TgaRequestQueryOptions {

    /**
     * Query parameter names in this class use lower case words joined by minus signs, not
     * camelCase.
     */
    private static final String MERGE_REQUEST_MODE_PARAMETER_DESCRIPTION =
            "If this is true, we will compute TGA information based on the methods changed in the history of commit1 but not in the history"
                    + " of commit2. This simulates a merge from commit1 to commit2.";
    private static final String MERGE_BASE_KEY_PARAMETER_NAME = "merge-base-cache-key";
    private static final String MERGE_BASE_KEY_PARAMETER_DESCRIPTION =
            "Optional key into the cache index for merge base calculation. If this is known it can be used "
                    + "to speed up calculation of the merge base.";

    private static final String ISSUE_ID_PARAMETER_NAME = "issue-id";
    private static final String MERGE_REQUEST_MODE_PARAMETER_NAME = "merge-request-mode";
    private static final String SHOW_EXECUTED_METHODS_ONLY_PARAMETER_NAME = "only-executed-methods";

    /**
     * The "no-issue" value is written as a separate piece of the string. The service treats this
     * literal value as a special case.
     */
    private static final String ISSUE_ID_PARAMETER_DOC =
            "If this parameter is given and is a valid issue ID, information about all methods changed in the context "
                    + "of this issue ID will be returned. In this case, the baseline parameter is ignored (the "
                    + "baseline is determined automatically for the issue instead). If the special value ["
                    + "no-issue"
                    + "] is given, instead all methods that were changed in commits without an issue link between the "
                    + "baseline and end date are returned.";

    private static final String EXECUTION_ONLY_PARAMETER_DOC = "If this parameter is given, the service disregards"
            + " code changes and only assesses execution of methods.";

    /**
     * Whether only execution of methods should be assessed, disregarding code
     * changes.
     */
    @Parameter(description = EXECUTION_ONLY_PARAMETER_DOC)
    @QueryParam(SHOW_EXECUTED_METHODS_ONLY_PARAMETER_NAME)
    private boolean showExecutedMethodsOnly;

    /**
     * Optional parameter for issue ID. If set, the TGA analysis will be for all
     * methods changed in the context of the issue instead of a normal commit range. If
     * the special value "no-issue" is given, then the methods changed in any
     * commits without an issue link are used instead.
     */
    @Parameter(description = ISSUE_ID_PARAMETER_DOC)
    @QueryParam(ISSUE_ID_PARAMETER_NAME)
    private String issueId;

    /**
     * Whether or not we should perform merge request calculation instead of a normal
     * commit range.
     */
    @Parameter(description = MERGE_REQUEST_MODE_PARAMETER_DESCRIPTION)
    @QueryParam(MERGE_REQUEST_MODE_PARAMETER_NAME)
    private boolean mergeRequestMode;

    /** Specifies the uniform path we want to retrieve TGA for. */
    @Parameter(description = "Uniform path for which the request should be created", required = true, allowEmptyValue = true)
    @QueryParam("uniform-path")
    private UniformPath uniformPath;

    /** Optional key into the cache index for merge base calculation */
    @Parameter(description = MERGE_BASE_KEY_PARAMETER_DESCRIPTION)
    @QueryParam(MERGE_BASE_KEY_PARAMETER_NAME)
    private String mergeBaseCacheKey;

    /**
     * The no-argument constructor leaves every field at its default: both flags false, and the
     * issue id, uniform path and cache key null. The fields are filled from query parameters.
     */
    @JsonCreator
    public TgaRequestQueryOptions() {
        // used for swagger
    }

    @VisibleForTesting
    TgaRequestQueryOptions(boolean showExecutedMethodsOnly, String issueId, boolean mergeRequestMode,
            UniformPath uniformPath, String mergeBaseCacheKey) {
        this.showExecutedMethodsOnly = showExecutedMethodsOnly;
        this.issueId = issueId;
        this.mergeRequestMode = mergeRequestMode;
        this.uniformPath = uniformPath;
        this.mergeBaseCacheKey = mergeBaseCacheKey;
    }

    /**
     * Returns whether or not we should only use execution data and ignore code changes
     */
    public boolean isShowExecutedMethodsOnly() {
        return showExecutedMethodsOnly;
    }

    /**
     * Returns the passed issue id. If the special value "no-issue" is returned,
     * this signals that we should compute TGAs for all code changed outside the
     * context of an issue, i.e., in commits without an issue link. {@code null}
     * indicates that we are not in issue mode at all.
     */
    public String getIssueId() {
        // Null means issue mode is off. "no-issue" selects all changes made in commits without an
        // issue link.
        return issueId;
    }

    /**
     * Returns whether or not we should perform merge request calculation instead of a
     * normal commit range.
     */
    public boolean isMergeRequest() {
        return mergeRequestMode;
    }

    /**
     * Marked as required but allowed to be empty, so callers must handle an empty path as well as
     * a set one.
     */
    public UniformPath getUniformPath() {
        return uniformPath;
    }

    /**
     * May be null; the key only speeds up the merge base calculation and does not change its
     * result.
     */
    public String getMergeBaseCacheKey() {
        return mergeBaseCacheKey;
    }
}
