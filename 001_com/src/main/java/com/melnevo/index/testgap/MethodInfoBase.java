package com.melnevo.index.testgap;

import org.solmerio.lib.commons.lang.ObjectUtils;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Common base class for method info based data objects. This class is mainly
 * used for sorting items based on the method info.
 */
public abstract class MethodInfoBase implements Comparable<MethodInfoBase> {

	/** Stores the uniform path to the file. */
	protected String uniformPathToFile;

	/** The associated region within the file to which the method info is linked. */
	protected final OffsetBasedRegion region;

	/** The associated method info */
	protected final AssociatedMethodInfo methodInfo;

	/** Constructor */
	public MethodInfoBase(String uniformPathToFile, OffsetBasedRegion region, AssociatedMethodInfo methodInfo) {
		this.uniformPathToFile = uniformPathToFile;
		this.region = region;
		this.methodInfo = methodInfo;
	}

	/** Returns the uniform path */
	public String getUniformPath() {
		return uniformPathToFile;
	}

	/** Returns the associated region */
	public OffsetBasedRegion getAssociatedRegion() {
		return region;
	}

	/** Returns the method info */
	public AssociatedMethodInfo getMethodInfo() {
		return methodInfo;
	}

	/** Sets the uniform path */
	public void setUniformPathToFile(String uniformPathToFile) {
		this.uniformPathToFile = uniformPathToFile;
	}

	@Override
	public String toString() {
		// Fallback text used when no method info is attached.
		String methodName = "No method info provided";
		if (methodInfo != null) {
			methodName = methodInfo.getMethodName();
		}

		// Dereferences region without a check, so a null region throws here.
		return String.format("path: %s, region: [%d-%d], method name: %s", uniformPathToFile, region.getStart(),
				region.getEnd(), methodName);
	}

	/**
	 * Compares two objects of the type {@link MethodInfoBase} based on the method
	 * info
	 */
	@Override
	public int compareTo(MethodInfoBase other) {
		// Any object sorts after null; otherwise the order is that of the method infos, with nulls
		// handled by compareNullSafe.
		return other == null ? 1 : ObjectUtils.compareNullSafe(methodInfo, other.methodInfo);
	}

}
