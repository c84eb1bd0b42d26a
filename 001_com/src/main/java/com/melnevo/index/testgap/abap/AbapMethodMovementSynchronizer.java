/*
 * Turns method-location changes between the previous and current method info index into an
 * old-to-new location map for the method usage counts. process first maps every location the
 * previous index held for a deleted, added or changed path to null. It then walks the current
 * infos of added or changed paths: methods updated in the current commit link their predecessor
 * location to their current one, and the others lose their entry. setContentStoreAndDelta must run
 * before process, which reads the indices and delta it sets.
 */
package com.melnevo.index.testgap.abap;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.usage.MethodUsageCountIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Applies changed method locations of changed files to the method usage counts.
 */
@ASolmeRioProcessor
public class AbapMethodMovementSynchronizer extends SolmeRioProcessorBase {

	/** The commit currently processed. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value")
	public CommitDescriptor currentCommit;

	/**
	 * Written by process through a single applyMethodLocationChanges call per run.
	 */
	@ASolmeRioFieldParameter(parameter = "method-usage-count", attribute = "rw-index")
	public MethodUsageCountIndex usageCountIndex;

	/**
	 * Its deleted and added-or-changed keys are used as uniform paths for exact-path lookups in
	 * both method info indices.
	 */
	private KeyDelta keyDelta;
	private MethodInfoIndex methodInfoIndex;
	private MethodInfoIndex previousMethodInfoIndex;

	/** Sets the current and previous method info index and their delta. */
	@ASolmeRioParameter(name = "tga-method-info", minOccurrences = 1, maxOccurrences = 1)
	public void setContentStoreAndDelta(@ASolmeRioAttribute(name = "r-index") MethodInfoIndex methodInfoIndex,
			@ASolmeRioAttribute(name = "r-prev-index") MethodInfoIndex previousMethodInfoIndex,
			@ASolmeRioAttribute(name = "delta") KeyDelta keyDelta) {
		this.methodInfoIndex = methodInfoIndex;
		this.previousMethodInfoIndex = previousMethodInfoIndex;
		this.keyDelta = keyDelta;
	}

	@Override
	public Void process() throws SolmeRioException {
		// With no changed path there is nothing to move, so the usage count index is not touched.
		if (keyDelta.isEmpty()) {
			return null;
		}

		List<String> changedUniformPaths = new ArrayList<>();
		changedUniformPaths.addAll(keyDelta.getDeletedKeysAsStrings());
		changedUniformPaths.addAll(keyDelta.getAddedOrChangedKeysAsStrings());

		List<AssociatedMethodInfo> methodInfosForChangedUniformPaths = previousMethodInfoIndex
				.getAssociatedMethodInfosForExactPaths(changedUniformPaths);

		Map<String, String> oldToNewMethodLocations = new HashMap<>();

		methodInfosForChangedUniformPaths.stream()
				.map(AssociatedMethodInfo::getKey)
				.forEach(key -> {
					// A null target marks the old location as gone, unless a later step overwrites
					// or removes this entry.
					String replacedValue = oldToNewMethodLocations.put(key, null);
				});

		List<AssociatedMethodInfo> addedOrChangedMethodInfos = methodInfoIndex
				.getAssociatedMethodInfosForExactPaths(keyDelta.getAddedOrChangedKeysAsStrings());

		addedOrChangedMethodInfos.forEach(associatedMethodInfo -> {
			String currentMethodLocation = associatedMethodInfo.getKey();

			// A method updated in this commit is linked from its location at index 0 of the
			// predecessor list to its current location; an added method has no location before
			// (its predecessor is a dummy with no key).
			if (currentCommit.equals(associatedMethodInfo.getLastInfoUpdateCommit())) {
				String previousMethodLocation = associatedMethodInfo.getPredecessorCommitsWithKeys().getSecond(0);
				if (previousMethodLocation != null) {
					// Replaces a null entry from the first pass when the method existed before, so
					// a removal becomes a move to the current location.
					oldToNewMethodLocations.put(previousMethodLocation, currentMethodLocation);
				}
			} else {
				// A method not updated in this commit keeps its location, so its entry is dropped
				// and no change is passed on for it.
				oldToNewMethodLocations.remove(currentMethodLocation);
			}
		});

		usageCountIndex.applyMethodLocationChanges(oldToNewMethodLocations);

		return null;
	}

}
