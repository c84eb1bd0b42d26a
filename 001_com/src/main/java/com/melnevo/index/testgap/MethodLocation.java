package com.melnevo.index.testgap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * A location of a method inside the source code.
 */
@ExportToTypeScript
public final class MethodLocation implements Comparable<MethodLocation>, Serializable {
	private static final long serialVersionUID = 1L;

	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";
	private static final String REGION_PROPERTY = "region";

	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final String uniformPath;
	@JsonProperty(REGION_PROPERTY)
	private final OffsetBasedRegion region;

	@JsonCreator
	public MethodLocation(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(REGION_PROPERTY) OffsetBasedRegion region) {
		this.uniformPath = uniformPath;
		this.region = region;
	}

	/**
	 * A {@link MethodLocation} to represent some location inside the source code.
	 */
	public MethodLocation(UniformPath uniformPath, OffsetBasedRegion region) {
		this(uniformPath.toString(), region);
	}

	/**
	 * The location inside the source file.
	 */
	public OffsetBasedRegion getRegion() {
		return region;
	}

	/**
	 * The location of the source file.
	 */
	public String getUniformPath() {
		return uniformPath;
	}

	@Override
	public int compareTo(MethodLocation o) {
		// Null sorts first; otherwise the order is by uniform path, then by region.
		return Comparator
				.nullsFirst(Comparator.comparing(MethodLocation::getUniformPath).thenComparing(MethodLocation::getRegion))
				.compare(this, o);
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so hashing stays consistent with equality and the
		// class works as a map key.
		return Objects.hash(region, uniformPath);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof MethodLocation) {
			MethodLocation other = (MethodLocation) obj;
			return Objects.equals(region, other.region) && Objects.equals(uniformPath, other.uniformPath);
		}
		return false;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	/**
	 * Converts the method location to a string that is unique within the source path.
	 */
	public String toIndexKey() {
		return MethodInfoIndex.makeKeyFromPathAndRegion(uniformPath, region);
	}

	/**
	 * Converts the string form from {@link #toIndexKey()} back into the original object.
	 */
	public static MethodLocation fromIndexKey(String key) {
		// A null key is rejected up front instead of being passed on to key parsing.
		CCSMAssert.isNotNull(key, "Tried to interpret null as a MethodLocation. This usually happens when you're working "
				+ "with predecessors of MethodInfos, which may contain dummy values with null keys that need to be handled"
				+ " explicitly");
		// Assumes the key was produced by toIndexKey, so parsing it returns the same path and
		// region.
		Pair<String, OffsetBasedRegion> parsedKey = MethodInfoIndex.getUniformPathAndRegion(key);
		return new MethodLocation(parsedKey.getFirst(), parsedKey.getSecond());
	}
}
