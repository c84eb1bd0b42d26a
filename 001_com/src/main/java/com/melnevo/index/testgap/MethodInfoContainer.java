package com.melnevo.index.testgap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.region.SimpleRegion;

/**
 * Maps regions within a file to the method infos of the methods they enclose.
 */
public class MethodInfoContainer implements Serializable {

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/** Region to method info mapping */
	private final HashMap<OffsetBasedRegion, MethodInfo> methodInfosByRegion;

	/** Constructor */
	public MethodInfoContainer() {
		methodInfosByRegion = new HashMap<>();
	}

	/** Constructor */
	public MethodInfoContainer(Map<? extends OffsetBasedRegion, ? extends MethodInfo> map) {
		methodInfosByRegion = new HashMap<>(map);
	}

	/** Returns the list of associated method infos for a given uniform path. */
	public List<AssociatedMethodInfo> getAllMethodInfos(String uniformPath) {
		List<AssociatedMethodInfo> associatedMethodInfos = new ArrayList<>();

		for (Map.Entry<OffsetBasedRegion, MethodInfo> entry : methodInfosByRegion.entrySet()) {
			associatedMethodInfos.add(new AssociatedMethodInfo(uniformPath, entry.getKey(), entry.getValue()));
		}

		return associatedMethodInfos;
	}

	/**
	 * Tests if the method info container is empty.
	 *
	 * @see java.util.Map#isEmpty()
	 */
	public boolean isEmpty() {
		return methodInfosByRegion.isEmpty();
	}

	/**
	 * Returns method info for a specified region.
	 *
	 * @param region the region
	 * @return the {@code MethodInfo}
	 * @see java.util.Map#get(Object)
	 */
	public MethodInfo getMethodInfo(OffsetBasedRegion region) {
		// Regions are normalised to the exact base class so that subclass instances with other
		// equals or hashCode still match the stored keys.
		if (region.getClass() != OffsetBasedRegion.class) {
			region = new OffsetBasedRegion(region.getStart(), region.getEnd());
		}
		return methodInfosByRegion.get(region);
	}
	/**
	 * Remove a method info for the specified region.
	 *
	 * @param region the region
	 * @see java.util.Map#remove(Object)
	 */
	public void removeMethodInfo(OffsetBasedRegion region) {
		if (region.getClass() != OffsetBasedRegion.class) {
			// Same normalisation as in getMethodInfo so lookups and removals hit the same key.
			region = new OffsetBasedRegion(region.getStart(), region.getEnd());
		}
		methodInfosByRegion.remove(region);

	}
	/**
	 * Adds a method info to the specified region.
	 *
	 * @param region the region
	 * @param methodInfo the method info
	 * @see java.util.Map#put(Object, Object)
	 */
	public void putMethodInfo(OffsetBasedRegion region, MethodInfo methodInfo) {
		if (region.getClass() != OffsetBasedRegion.class) {
			// Keys are always stored as plain OffsetBasedRegion so lookups with subclasses find
			// them after normalising.
			region = new OffsetBasedRegion(region.getStart(), region.getEnd());
		}
		methodInfosByRegion.put(region, methodInfo);
	}

	/**
	 * Returns the entries of region - method info pairs.
	 *
	 * @see java.util.Map#entrySet()
	 */
	public Set<Map.Entry<OffsetBasedRegion, MethodInfo>> entrySet() {
		return methodInfosByRegion.entrySet();
	}

	/**
	 * Returns the key set of regions.
	 *
	 * @return the {@code Set<OffsetBasedRegion>}
	 * @see java.util.Map#keySet()
	 */
	public Set<OffsetBasedRegion> keySet() {
		return methodInfosByRegion.keySet();
	}

	/** Merges two {@code MethodInfoContainer} */
	public static MethodInfoContainer merge(MethodInfoContainer container, MethodInfoContainer newContainer) {
		MethodInfoContainer mergedContainer = new MethodInfoContainer();
		mergedContainer.methodInfosByRegion.putAll(container.methodInfosByRegion);
		// Inserted second, so for a region present in both, the entry from newContainer wins.
		mergedContainer.methodInfosByRegion.putAll(newContainer.methodInfosByRegion);

		return mergedContainer;
	}

	/** De-serializes a byte array into a {@code MethodInfoContainer} */
	public static MethodInfoContainer deserialize(byte[] bytes) throws StorageException {
		MethodInfoContainer container = new MethodInfoContainer();
		try (ByteArrayInputStream byteArrayStream = new ByteArrayInputStream(bytes);
				DataInputStream dataStream = new DataInputStream(byteArrayStream)) {
			// Reads records until the bytes run out, so the array holds records only, with no
			// count or header; a truncated record throws and is wrapped in StorageException.
			while (dataStream.available() > 0) {
				int startOffset = dataStream.readInt();
				int endOffset = dataStream.readInt();
				MethodInfo methodInfo = MethodInfo.deserializeFrom(dataStream);
				container.methodInfosByRegion.put(new OffsetBasedRegion(startOffset, endOffset), methodInfo);
			}
		} catch (IOException e) {
			throw new StorageException(e.getMessage(), e);
		}
		return container;
	}

	/** Serializes a {@code MethodInfoContainer} into a byte array */
	public static byte[] serialize(MethodInfoContainer container) throws StorageException {
		try (ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
				DataOutputStream dataStream = new DataOutputStream(byteArrayStream)) {
			// Sorted by start then end so equal containers yield identical bytes regardless of
			// hash map order.
			for (OffsetBasedRegion region : CollectionUtils.sort(container.methodInfosByRegion.keySet(),
					SimpleRegion.START_AND_END_COMPARATOR)) {
				dataStream.writeInt(region.getStart());
				dataStream.writeInt(region.getEnd());
				container.methodInfosByRegion.get(region).serializeTo(dataStream);
			}
			// Each record is start offset, end offset, then the method info in its own format;
			// deserialize expects this layout.
			return byteArrayStream.toByteArray();
		} catch (IOException e) {
			throw new StorageException(e.getMessage(), e);
		}
	}

	/** Returns the container's hash code */
	@Override
	public int hashCode() {
		return Objects.hash(methodInfosByRegion);
	}

	/** Checks if two method info containers are equal */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof MethodInfoContainer) {
			MethodInfoContainer other = (MethodInfoContainer) obj;
			return Objects.equals(methodInfosByRegion, other.methodInfosByRegion);
		}
		return false;
	}
}
