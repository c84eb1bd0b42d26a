package com.melnevo.index.findings.calculation;

import io.swagger.v3.oas.annotations.Parameter;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.TrackedFinding;

/**
 * Pagination options for a list of findings, i.e. where to start within the
 * list and how many items to return.
 */
public class FindingsPaginationOptions {

    /** Limitation of the number of findings returned. */
    private static final int FINDINGS_LIMIT = 300;

    /** Query parameter defining the startindex. */
    @QueryParam("start")
    @DefaultValue("0")
    @Parameter(description = "If this parameter is given, the findings returned will start from this index (0 based), i.e. "
            + "the first start findings in the list (for current sorting) will be skipped.")
    private int startIndex;

    /** Query parameter defining the limitation of the findings. */
    @QueryParam("max")
    @DefaultValue(FINDINGS_LIMIT + "")
    @Parameter(description = "Limits the number of findings returned. If also the parameter 'all' is used, the limit is ignored. "
            + "Providing no limit will use the default limit of " + FINDINGS_LIMIT + ".")
    private int maxResult;

    /** Query parameter, whether all findings should be returned. */
    @QueryParam("all")
    @Parameter(description = "If this is true, the finding list is not truncated to " + FINDINGS_LIMIT + " elements.")
    private boolean allFindings;

    /**
     * Returns a shallow copy of the range of the findings defined by startIndex
     * and maxResult. If the range is empty, an empty list is returned.
     */
    public List<TrackedFinding> selectFindingsRange(List<TrackedFinding> findings) {
        // startIndex is 0-based.
        int start = startIndex;
        // Example: start 10, max 300 and 250 findings clamp end to 250, returning 240 findings.
        int end = start + maxResult;

        end = Math.min(end, findings.size());

        // The "all" option ignores maxResult, but startIndex still applies.
        if (allFindings) {
            end = findings.size();
        }

        // A start at or past the end, e.g. start 10 with 5 findings, gives an empty list.
        if (start >= end) {
            return new ArrayList<>();
        }

        // Copying the sublist keeps later changes to the result from reaching the source list.
        return new ArrayList<>(findings.subList(start, end));
    }

    /** Factory for options that return all findings. */
    public static FindingsPaginationOptions all() {
        // Built outside JAX-RS, startIndex and maxResult stay 0. Setting allFindings is what makes
        // this return every finding instead of none.
        FindingsPaginationOptions paginationOptions = new FindingsPaginationOptions();
        paginationOptions.allFindings = true;
        return paginationOptions;
    }
}
