package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * A {@link SerializationBasedValueIndexBase} which stores {@link MethodInfo}s
 * for all (non-test) methods. It is keyed by uniform path.
 */
@Index(name = MethodInfoIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class MethodInfoIndex extends SerializationBasedValueIndexBase<MethodInfoContainer> implements IProjectIndex {

	public static final String INDEX_NAME = "tga-method-info";

	/** Constructor. */
	public MethodInfoIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the {@link MethodInfo} for the given key and region, or
	 * <code>null</code> if no such method info exists.
	 */
	public MethodInfo getMethodInfo(String uniformPath, OffsetBasedRegion region) throws StorageException {
		// The whole file's container is loaded even though only one region is needed.
		MethodInfoContainer container = getValue(uniformPath);
		if (container == null) {
			return null;
		}

		return container.getMethodInfo(region);
	}

	/**
	 * Returns the AssociatedMethodInfo for the given file path and region, or
	 * <code>null</code> if no such method info exists.
	 */
	public AssociatedMethodInfo getAssociatedMethodInfo(String uniformPath, OffsetBasedRegion region)
			throws StorageException {
		MethodInfo methodInfo = getMethodInfo(uniformPath, region);
		if (methodInfo == null) {
			return null;
		}

		return new AssociatedMethodInfo(uniformPath, region, methodInfo);
	}

	/**
	 * Returns a matching {@link MethodInfo} for each given file path and region.
	 */
	public List<MethodInfo> getMethodInfosForExactPaths(PairList<String, OffsetBasedRegion> uniformPathsAndRegions)
			throws StorageException {
		List<MethodInfo> methodInfos = new ArrayList<>();
		List<String> allUniformPaths = uniformPathsAndRegions.extractFirstList();
		// Each path is fetched once; the loop below still yields one result per input pair, in
		// input order.
		List<String> distinctUniformPaths = allUniformPaths.stream().distinct().collect(Collectors.toList());
		List<MethodInfoContainer> values = getValues(distinctUniformPaths);
		Map<String, MethodInfoContainer> methodInfoContainers = CollectionUtils.zipAsMap(distinctUniformPaths, values);

		// The result always has the same size as the input, holding null where the file has no
		// container or the container has no method at that region.
		for (int i = 0; i < allUniformPaths.size(); i++) {
			MethodInfoContainer methodInfoContainer = methodInfoContainers.get(allUniformPaths.get(i));
			if (methodInfoContainer != null) {
				OffsetBasedRegion region = uniformPathsAndRegions.getSecond(i);
				methodInfos.add(methodInfoContainer.getMethodInfo(region));
			} else {
				methodInfos.add(null);
			}
		}

		return methodInfos;
	}

	/**
	 * Gets the {@link AssociatedMethodInfo} instance for each method whose file path
	 * starts with one of the supplied strings.
	 */
	public List<AssociatedMethodInfo> getMethodInfosForPathPrefixes(List<String> uniformPathPrefixes)
			throws StorageException {
		return getAssociatedMethodInfos(getEntriesStartingWith(uniformPathPrefixes));
	}

	/**
	 * Gets the {@link AssociatedMethodInfo} instance for each method whose file path
	 * starts with the supplied string.
	 */
	public List<AssociatedMethodInfo> getMethodInfosForPathPrefix(String uniformPathPrefix) throws StorageException {
		return getMethodInfosForPathPrefixes(Collections.singletonList(uniformPathPrefix));
	}

	/**
	 * Returns the {@link AssociatedMethodInfo} instances for the given uniform
	 * path.
	 */
	public List<AssociatedMethodInfo> getAssociatedMethodInfosForExactPath(String uniformPath)
			throws StorageException {
		return getAssociatedMethodInfosForExactPaths(Collections.singletonList(uniformPath));
	}

	/**
	 * Returns the {@link AssociatedMethodInfo} instances for each given uniform
	 * path.
	 */
	public List<AssociatedMethodInfo> getAssociatedMethodInfosForExactPaths(List<String> uniformPaths)
			throws StorageException {
		List<MethodInfoContainer> values = getValues(uniformPaths);
		// Relies on getValues returning one value per path in the same order; paths without a
		// container are skipped rather than reported.
		return getAssociatedMethodInfos(PairList.zip(uniformPaths, values));
	}

	/**
	 * Returns matching {@link MethodInfo} instances for each given file path and
	 * region.
	 */
	public List<AssociatedMethodInfo> getMethodInfosForExactPathsAndRegions(
			PairList<String, OffsetBasedRegion> uniformPathsAndRegions) throws StorageException {
		// Paths are not deduplicated here, so a file asked for with several regions is fetched
		// once per region.
		List<MethodInfoContainer> values = getValues(uniformPathsAndRegions.extractFirstList());
		List<AssociatedMethodInfo> associatedMethodInfos = new ArrayList<>();
		for (int i = 0; i < uniformPathsAndRegions.size(); i++) {
			String uniformPath = uniformPathsAndRegions.getFirst(i);
			OffsetBasedRegion region = uniformPathsAndRegions.getSecond(i);
			MethodInfoContainer container = values.get(i);
			// A missing file is silently skipped, but a present file without the requested region
			// fails, so the result can be shorter than the input.
			if (container != null) {
				MethodInfo methodInfo = container.getMethodInfo(region);
				if (methodInfo == null) {
					throw new StorageException("No method with region " + region + " found for " + uniformPath);
				}
				associatedMethodInfos.add(new AssociatedMethodInfo(uniformPath, region, methodInfo));
			}
		}
		return associatedMethodInfos;
	}

	/** Adds or overwrites the method info for the given key and region. */
	public void setMethodInfo(String uniformPath, OffsetBasedRegion region, MethodInfo methodInfo)
			throws StorageException {
		MethodInfoContainer container = new MethodInfoContainer(Collections.singletonMap(region, methodInfo));
		// Merging keeps the file's other regions; only the entry for this region is added or
		// replaced.
		setOrMergeValue(uniformPath, container, MethodInfoContainer::merge);
	}

	/** Removes method infos for the given file path and regions. */
	public void removeMethodInfos(String uniformPath, Collection<OffsetBasedRegion> regions) throws StorageException {
		MethodInfoContainer container = getValue(uniformPath);
		if (container != null) {
			regions.forEach(container::removeMethodInfo);
			// An empty container is removed rather than stored, so a path with no methods has no
			// entry at all.
			if (container.isEmpty()) {
				removeValue(uniformPath);
			} else {
				setValue(uniformPath, container);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	protected MethodInfoContainer byteArrayToValue(byte[] bytes) throws StorageException {
		return MethodInfoContainer.deserialize(bytes);
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] valueToByteArray(MethodInfoContainer value) throws StorageException {
		return MethodInfoContainer.serialize(value);
	}

	/**
	 * Converts the given {@link PairList} to a list of {@link AssociatedMethodInfo}
	 * objects.
	 */
	private static List<AssociatedMethodInfo> getAssociatedMethodInfos(
			PairList<String, MethodInfoContainer> containers) {
		List<AssociatedMethodInfo> associatedMethodInfos = new ArrayList<>();
		for (Pair<String, MethodInfoContainer> container : containers) {
			if (container.getSecond() == null) {
				continue;
			}
			for (Map.Entry<OffsetBasedRegion, MethodInfo> entry : container.getSecond().entrySet()) {
				associatedMethodInfos.add(new AssociatedMethodInfo(container.getFirst(), entry.getKey(), entry.getValue()));
			}
		}
		return associatedMethodInfos;
	}

	/**
	 * Creates a key consisting of uniform path, start offset and end offset,
	 * separated by "#!#".
	 */
	public static String makeKeyFromPathAndRegion(String uniformPath, OffsetBasedRegion region) {
		// Example: path "a/B.java" with region 10 to 42 gives "a/B.java#!#10#!#42". getRegion and
		// getUniformPath split with KEY_SEPARATOR_PATTERN, which must match this "#!#" separator.
		return uniformPath + "#!#" + region.getStart() + "#!#"
				+ region.getEnd();
	}

	/** Breaks up a key string into its constituent {@link OffsetBasedRegion}. */
	public static OffsetBasedRegion getRegion(String key) {
		String[] parts = PartitionIndexBase.KEY_SEPARATOR_PATTERN.split(key);
		// Expects at least three parts; a key without both offsets throws
		// ArrayIndexOutOfBoundsException or NumberFormatException.
		return new OffsetBasedRegion(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
	}

	/** Breaks up a key string into its constituent uniform path string. */
	public static String getUniformPath(String key) {
		// Splitting at most once keeps the leading path even when the key has offsets.
		return PartitionIndexBase.KEY_SEPARATOR_PATTERN.split(key, 2)[0];
	}

	/** Breaks up a key string into its constituent uniform path string and region. */
	public static Pair<String, OffsetBasedRegion> getUniformPathAndRegion(String key) {
		return new Pair<>(getUniformPath(key), getRegion(key));
	}

	/** Returns a list containing all methods currently in the index. */
	public List<AssociatedMethodInfo> loadAllMethods() throws StorageException {
		// The empty prefix matches every path, so this loads the whole index into memory.
		return this.getMethodInfosForPathPrefix("");
	}
}
