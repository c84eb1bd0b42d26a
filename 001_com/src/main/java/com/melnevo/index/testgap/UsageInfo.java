package com.melnevo.index.testgap;

import org.solmerio.lib.commons.lang.ObjectUtils;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Bookkeeping on how often a particular region was executed, enriched with location
 */
public class UsageInfo implements Comparable<UsageInfo> {

    private final long executionCount;

    private String uniformPathToFile;

    private final OffsetBasedRegion region;

    private final AssociatedMethodInfo methodInfo;

    public UsageInfo(String uniformPath, OffsetBasedRegion region, long executionCount,
                     AssociatedMethodInfo methodInfo) {
        this.uniformPathToFile = uniformPath;
        this.region = region;
        this.methodInfo = methodInfo;
        this.executionCount = executionCount;
    }

    /**
     * Returns an empty {@link UsageInfo} which only contains a path. Should only be used if we have a method we
     * can be sure was executed but we do not have a regional level data for it.
     *
     * @param uniformPath  the path.
     * @return an empty UsageInfo
     */
    public static UsageInfo createEmpty(String uniformPath) {
        // The region spans offsets 0 to 0, the execution count is zero and the method info is
        // null, so callers must not rely on region data for an empty instance.
        return new UsageInfo(uniformPath, new OffsetBasedRegion(0, 0), 0L, null);
    }

    public long getExecutionCount() {
        return executionCount;
    }

    public String getUniformPath() {
        return uniformPathToFile;
    }

    public OffsetBasedRegion getAssociatedRegion() {
        return region;
    }

    /** Might be null if we have no method info for this region */
    public AssociatedMethodInfo getMethodInfo() {
        return methodInfo;
    }

    @Override
    public String toString() {
        String methodName = "No method info provided";
        if (methodInfo != null) {
            methodName = methodInfo.getMethodName();
        }
        // Call toString only when the region is non-null, since it reads the region's start and
        // end.
        return String.format("path: %s, region start: %d, region end: %d, method name: %s", uniformPathToFile,
                region.getStart(), region.getEnd(), methodName);
    }

    @Override
    public int compareTo(UsageInfo other) {
        // A null other sorts before any instance.
        if (other == null) {
            return 1;
        }

        // The order depends only on the method info, so infos for different regions of the same
        // method compare equal.
        return ObjectUtils.compareNullSafe(methodInfo, other.methodInfo);
    }

    /** Only for internal adjustments of the uniform path */
    void setUniformPathToFile(String uniformPathToFile) {
        this.uniformPathToFile = uniformPathToFile;
    }
}
