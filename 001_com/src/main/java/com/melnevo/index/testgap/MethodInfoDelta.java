package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This class aggregates the delta in the {@link MethodInfoIndex}. It also stores
 * the changes in the locations within a changed file.
 */
public class MethodInfoDelta {

	/** The original delta. */
	private final KeyDelta delta;

	/** The new method info. */
	private final MethodInfoIndex newMethodInfoIndex;

	/** The old method info. */
	private final MethodInfoIndex oldMethodInfoIndex;

	/**
	 * A list of methods, which were deleted, in the old index. This means they don't
	 * exist anymore in the new index.
	 */
	private final List<MethodLocation> deletedLocations = new ArrayList<>();

	/** A list of methods, which are new compared to the old index. */
	private final List<MethodLocation> addedLocations = new ArrayList<>();

	/**
	 * A list of changed methods, each with its new location and its predecessor
	 * locations.
	 */
	private final List<ChangedMethod> changedLocations = new ArrayList<>();

	/**
	 * Constructor.
	 *
	 * @param methodInfoDelta
	 *            The delta.
	 * @param newMethodInfoIndex
	 *            The new index.
	 * @param oldMethodInfoIndex
	 *            The old index.
	 * @throws StorageException
	 *             If building the deltas fails.
	 */
	public MethodInfoDelta(KeyDelta methodInfoDelta, MethodInfoIndex newMethodInfoIndex,
			MethodInfoIndex oldMethodInfoIndex) throws StorageException {
		this.delta = methodInfoDelta;
		this.newMethodInfoIndex = newMethodInfoIndex;
		this.oldMethodInfoIndex = oldMethodInfoIndex;
		calculateLocationChanges();
	}

	/**
	 * Calculates the added, deleted and changed locations as well as the mapping
	 * from old to new locations.
	 */
	private void calculateLocationChanges() throws StorageException {
		// Only added or changed file paths are loaded from the new index, so each method in an
		// unchanged file is absent from all three result lists.
		List<AssociatedMethodInfo> infosFromChangedFiles = newMethodInfoIndex
				.getAssociatedMethodInfosForExactPaths(delta.getAddedOrChangedKeysAsStrings());

		for (AssociatedMethodInfo changedInfo : infosFromChangedFiles) {
			// A method with no predecessor is reported as added; every other method in a changed
			// file becomes a ChangedMethod, even when its body is unchanged.
			if (changedInfo.isAddedMethod()) {
				addedLocations.add(changedInfo.getLocation());
			} else {
				List<MethodLocation> predecessors = convertPredecessorKeysToLocations(changedInfo);
				changedLocations.add(new ChangedMethod(changedInfo.getLocation(), predecessors,
						changedInfo.hadARealChangeSinceItsPredecessor()));
			}
		}

		// Must run after the loop above, since it subtracts the new locations of changed files
		// from their old locations.
		calculateDeletedLocations(infosFromChangedFiles);
	}

	/**
	 * Converts the predecessor keys of the given method info to a list of
	 * predecessor locations.
	 */
	private static List<MethodLocation> convertPredecessorKeysToLocations(AssociatedMethodInfo changedInfo) {
		List<MethodLocation> predecessors = new ArrayList<>();
		// Keeps one entry per predecessor commit in the map's iteration order, so the list may
		// hold null entries for dummy commits.
		changedInfo.getPredecessorCommitsWithKeys().forEach((commit, predecessorKey) -> {
			if (MethodInfo.isDummyCommit(commit)) {
				// if it is a dummy commit, then null is used as a dummy predecessor location
				predecessors.add(null);
			} else {
				predecessors.add(MethodLocation.fromIndexKey(predecessorKey));
			}
		});
		return predecessors;
	}

	/**
	 * Calculates the deleted locations. A location is deleted if it is deleted
	 * directly (e.g. as part of deleted files) or if a file, which still exists in
	 * the new version, does not contain the method anymore.
	 */
	private void calculateDeletedLocations(List<AssociatedMethodInfo> infosFromChangedFiles) throws StorageException {
		// locations deleted because the file was deleted
		List<AssociatedMethodInfo> deletedInfos = oldMethodInfoIndex
				.getAssociatedMethodInfosForExactPaths(delta.getDeletedKeysAsStrings());
		deletedLocations.addAll(CollectionUtils.map(deletedInfos, AssociatedMethodInfo::getLocation));

		// locations deleted because they disappeared from changed files
		List<AssociatedMethodInfo> changedInfosInOldIndex = oldMethodInfoIndex
				.getAssociatedMethodInfosForExactPaths(delta.getAddedOrChangedKeysAsStrings());
		// The nonNull filter guards against null entries in the old result; the new-index result
		// is mapped without it.
		Set<MethodLocation> changedLocationsInOldIndex = changedInfosInOldIndex.stream().filter(Objects::nonNull)
				.map(AssociatedMethodInfo::getLocation).collect(Collectors.toSet());
		Set<MethodLocation> changedLocationsInNewIndex = infosFromChangedFiles.stream()
				.map(AssociatedMethodInfo::getLocation).collect(Collectors.toSet());

		// Example: old file holds methods at regions A and B, new file holds B and C; A is
		// reported as deleted here and C as added above.
		Collection<MethodLocation> deletedInChangedFiles = CollectionUtils.subtract(changedLocationsInOldIndex,
				changedLocationsInNewIndex);
		deletedLocations.addAll(deletedInChangedFiles);
	}

	/** Returns the locations that exist in the old index, but not in the new one. */
	public List<MethodLocation> getDeletedLocations() {
		return deletedLocations;
	}

	/** Returns the methods that were added (compared to the old index). */
	public List<MethodLocation> getAddedLocations() {
		return addedLocations;
	}

	/**
	 * Returns all methods that have a predecessor and thus potentially remap from
	 * an old ID to a new one.
	 */
	public List<ChangedMethod> getChangedLocations() {
		return changedLocations;
	}

	/** A changed method that has a predecessor in the previous commit. */
	public static class ChangedMethod {
		/** The new method's location. */
		private final MethodLocation newMethod;

		/** The locations of the predecessors. */
		private final List<MethodLocation> predecessors;
		
		/**
		 * True when the method changed since its predecessor, false when it only moved, per
		 * isRealChange().
		 */
		private final boolean isRealChange;

		/** Constructor. */
		public ChangedMethod(MethodLocation newMethod, List<MethodLocation> predecessors, boolean isRealChange) {
			this.newMethod = newMethod;
			// The list is stored as given, so later changes by the caller show through
			// getPredecessors(), equals and hashCode.
			this.predecessors = predecessors;
			this.isRealChange = isRealChange;
		}

		/** Returns the new location. */
		public MethodLocation getNewMethod() {
			return newMethod;
		}

		/** Returns the locations of the predecessors. */
		public List<MethodLocation> getPredecessors() {
			return predecessors;
		}

		/** Whether this was a real change or just a position change. */
		public boolean isRealChange() {
			return isRealChange;
		}

		@Override
		public String toString() {
			return "ChangedMethod [newMethod=" + newMethod + ", predecessors=" + predecessors + ", isRealChange="
					+ isRealChange + "]";
		}
		
		@Override
		public final boolean equals(Object other) {
			if (!(other instanceof ChangedMethod)) {
				return false;
			}
			ChangedMethod castOther = (ChangedMethod) other;
			// Predecessor lists compare by order and contents, null placeholders included.
			return Objects.equals(newMethod, castOther.newMethod) && Objects.equals(predecessors, castOther.predecessors) && Objects.equals(isRealChange, castOther.isRealChange);
		}
		
		@Override
		public final int hashCode() {
			return Objects.hash(newMethod, predecessors, isRealChange);
		}
	}
}
