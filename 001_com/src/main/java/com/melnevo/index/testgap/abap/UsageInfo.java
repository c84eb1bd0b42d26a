package com.melnevo.index.testgap.abap;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoBase;

import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Describes which method referenced by its {@link AssociatedMethodInfo} was called how often when a test with the given
 * {@link #getUniformPath()} and {@link #getRegion()} was executed.
 */
public class UsageInfo extends MethodInfoBase {

	/**
	 * How often the method was executed during the test.
	 */
	private final long executionCount;

	/** Constructor */
	public UsageInfo(String uniformPath, OffsetBasedRegion region, long executionCount, AssociatedMethodInfo methodInfo) {
		super(uniformPath, region, methodInfo);
		this.executionCount = executionCount;
	}

	/**
	 * @return The execution count of the method described by {@link #getAssociatedMethodInfo()} referenced by the test
	 *         with the given {@link #getUniformPath()} and {@link #getRegion()}
	 */
	public long getExecutionCount() {
		return executionCount;
	}
}
