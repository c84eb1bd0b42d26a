package com.melnevo.index.testgap;

import java.util.Set;

import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * MethodInfo extension.
 * <p>
 * This class extends the MethodInfo class in order to take the associated
 * method region into account in addition.
 */
public class AssociatedMethodInfo extends MethodInfo implements Comparable<AssociatedMethodInfo> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Holds the location of the method */
	private final MethodLocation methodLocation;

	/** Constructor */
	public AssociatedMethodInfo(String uniformPath, OffsetBasedRegion region, MethodInfo info) {
		// The location is not part of the given info and is passed in separately; every other
		// field, including the trivial flag, is taken over from the info.
		super(info.getMethodName(), info.getCreationTimestamp(), info.getLastChangedTimestamp(), info.getHash(),
				info.getLastInfoUpdateCommit(), info.getPredecessorCommitsWithKeys(), info.getCrossAnnotationKeys(),
				info.isTrivial());
		this.methodLocation = new MethodLocation(uniformPath, region);
	}

	/** Constructor */
	private AssociatedMethodInfo(AssociatedMethodInfo copy, Set<String> newKeys) {
		// Keeps name, timestamps, hash and commit data of the copy but uses the given cross
		// annotation keys in place of its own.
		super(copy.getMethodName(), copy.getCreationTimestamp(), copy.getLastChangedTimestamp(), copy.getHash(),
				copy.getLastInfoUpdateCommit(), copy.getPredecessorCommitsWithKeys(), newKeys, copy.isTrivial());
		// The copy shares this MethodLocation instance with the original.
		this.methodLocation = copy.methodLocation;
	}

	@Override
	public String toString() {
		return String.format("Path: %s, region: %s, method name: %s", methodLocation.getUniformPath(),
				methodLocation.getRegion(), getMethodName());
	}

	/** Returns the associated path */
	public String getUniformPath() {
		return methodLocation.getUniformPath();
	}

	/** Returns the associated region. */
	public OffsetBasedRegion getAssociatedRegion() {
		return methodLocation.getRegion();
	}

	/** Returns the location of the method. */
	public MethodLocation getLocation() {
		return methodLocation;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(AssociatedMethodInfo other) {
		// A null argument ranks below any instance.
		if (other == null) {
			return 1;
		}
		// Ordering uses only the location, so two infos at the same location compare equal
		// whatever their name or hash.
		return methodLocation.compareTo(other.methodLocation);
	}

	/** Returns index key for associated element. */
	public String getKey() {
		// The key depends only on the location.
		return methodLocation.toIndexKey();
	}

	/**
	 * Creates a shallow copy of this instance featuring the given cross annotation
	 * keys.
	 */
	public AssociatedMethodInfo cloneWithCrossAnnotationKeys(Set<String> newKeys) {
		return new AssociatedMethodInfo(this, newKeys);
	}
}
