/*
 * Static helpers that read positions and types from tracked findings. The four position getters
 * return the raw start or end line or offset when the location is a text region, and 1 otherwise,
 * so callers always get a number. getFindingRegion builds an offset region from those offsets. The
 * type checks compare the type id with the structuring configuration's nesting depth, method
 * length and complexity ids.
 */
package com.melnevo.index.comments;

import java.util.function.Function;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.configuration.analyses.StructuringConfiguration;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

public class FindingUtils {

    /**
     * Any location that is not a TextRegionLocation gets defaultValue, including a null location,
     * since instanceof is false for null.
     */
    private static int applyTextRegionLocationFunctionOrDefault(TrackedFinding finding,
                                                                Function<TextRegionLocation, Integer> fun,
                                                                Integer defaultValue) {
        ElementLocation location = finding.getLocation();
        if (location instanceof TextRegionLocation) {
            return fun.apply((TextRegionLocation) location);
        }
        return defaultValue;
    }

    public static int getStartLine(TrackedFinding finding) {
        return applyTextRegionLocationFunctionOrDefault(finding, TextRegionLocation::getRawStartLine, 1);
    }

    public static int getEndLine(TrackedFinding finding) {
        return applyTextRegionLocationFunctionOrDefault(finding, TextRegionLocation::getRawEndLine, 1);
    }

    public static int getStartOffset(TrackedFinding finding) {
        return applyTextRegionLocationFunctionOrDefault(finding, TextRegionLocation::getRawStartOffset, 1);
    }

    public static int getEndOffset(TrackedFinding finding) {
        return applyTextRegionLocationFunctionOrDefault(finding, TextRegionLocation::getRawEndOffset, 1);
    }

    /**
     * For a finding without a text region, both offsets fall back to 1, giving the region 1 to 1.
     */
    public static OffsetBasedRegion getFindingRegion(TrackedFinding finding) {
        return new OffsetBasedRegion(getStartOffset(finding), getEndOffset(finding));
    }

    public static boolean findingWasAddedInCommit(TrackedFinding finding, CommitDescriptor commit) {
        return finding.getBirthCommit().equals(commit);
    }

    /**
     * A finding of any of the three structuring types counts; these are the findings that
     * MethodStructureFindingsClusterStrategy groups by method.
     */
    public static boolean isStructureFinding(TrackedFinding finding) {
        return isDeepNestingFinding(finding) || isLongMethodFinding(finding) || isCyclomaticComplexityFinding(finding);
    }

    public static boolean isDeepNestingFinding(TrackedFinding finding) {
        return finding.getTypeId().equals(StructuringConfiguration.NESTING_DEPTH_TYPE_ID);
    }

    public static boolean isLongMethodFinding(TrackedFinding finding) {
        return finding.getTypeId().equals(StructuringConfiguration.METHOD_LENGTH_TYPE_ID);
    }

    public static boolean isCyclomaticComplexityFinding(TrackedFinding finding) {
        return finding.getTypeId().equals(StructuringConfiguration.COMPLEXITY_TYPE_ID);
    }
}
