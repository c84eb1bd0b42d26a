package com.melnevo.index.testimpact;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Maps method locations from a given parent revision to a child revision. For each method in the parent revision, we
 * consider four cases:
 * 
 * <ol>
 * <li><b>Unchanged:</b> Method was not modified: Parent id =&gt; parent id</li>
 * <li><b>Renamed/Moved</b>: Method was renamed/moved: Parent id =&gt; child id</li>
 * <li><b>Changed:</b> Method was changed: Parent id =&gt; child id. See further note below.</li>
 * <li><b>Deleted:</b> Method was deleted. Parent id =&gt; null</li>
 * </ol>
 * Note that <b>changed</b> methods can also have a different signature in the parent than the old state of the method in
 * the child. This can happen when a method's signature is changed in the same revision as its body is changed, e.g.:
 * <code>foo(int) =&gt; foo(int, int)</code>. This is tracked as an operator method rename (foo -&gt; foo) but also a
 * method change (foo(int) -/-&gt; foo(int, int).
 */
class MethodLocationMapper {

    /** The affected uniform paths which contains likely changes we cannot track within files. */
    private final Set<String> affectedUniformPaths;

    /** Map from parent revision method location to child revision method location. */
    private final Map<String, String> parentToChildRevisionMethodLocation = new HashMap<>();

    /** Inverse Map from child revision method location to parent revision method location. */
    private final Map<String, String> childToParentRevisionMethodLocation = new HashMap<>();

    /** Set of new child revision method locations. */
    private final Set<String> methodLocationsAddedInChildRevision = new HashSet<>();

    /** Set of parent revision method locations that were deleted. */
    private final Set<String> methodLocationsDeletedInChildRevision = new HashSet<>();

    /** Method locations in commit that changed due to actual code changes. */
    private final Set<String> methodLocationsInChildRevisionWithChangedMethodBody = new HashSet<>();

    /**
     * Creates a new method location mapper.
     *
     * @param firstParentMethodInfoIndexDelta the {@link KeyDelta} for the {@link MethodInfoIndex} between the child
     *                                        revision and its first parent revision
     */
    private MethodLocationMapper(KeyDelta firstParentMethodInfoIndexDelta) {
        // Any method in one of these paths that has no explicit mapping is treated as not
        // trackable to the other revision.
        affectedUniformPaths = new HashSet<>(firstParentMethodInfoIndexDelta.getAllKeysAsStrings());
    }

    /**
     * Returns the method locations of the child revision that are mapped from the parent revision.
     */
    Collection<String> getChildRevisionMethodLocations() {
        // Only renamed, moved or kept locations; additions and deletions are kept in separate
        // sets.
        return parentToChildRevisionMethodLocation.values();
    }

    /**
     * Returns all method locations (old and new) for which the method key effectively changed.
     */
    Map<String, String> getMethodLocationsChangedFromParentToChildRevision() {
        Map<String, String> methodKeysToMove = new HashMap<>();
        parentToChildRevisionMethodLocation.forEach((parentMethodKey, childMethodKey) -> {
            // Keys mapped to themselves are left out, so only real renames and moves remain.
            if (childMethodKey != null && !Objects.equals(parentMethodKey, childMethodKey)) {
                methodKeysToMove.put(parentMethodKey, childMethodKey);
            }
        });
        return methodKeysToMove;
    }

    /**
     * Registers a transition from the parent to the child method location.
     */
    private void register(String parentMethodLocation, String childMethodLocation) {
        // A null child marks a deletion and a null parent an addition; neither enters the two-way
        // maps.
        if (childMethodLocation == null) {
            methodLocationsDeletedInChildRevision.add(parentMethodLocation);
        } else if (parentMethodLocation == null) {
            methodLocationsAddedInChildRevision.add(childMethodLocation);
        } else {
            parentToChildRevisionMethodLocation.put(parentMethodLocation, childMethodLocation);
            // If two parents map to the same child, the reverse map keeps only the last parent
            // registered.
            childToParentRevisionMethodLocation.put(childMethodLocation, parentMethodLocation);
        }
    }

    /**
     * Takes a parent method location and maps it to a child method location. The rules for the mapping are as follows:
     * <ol>
     * <li>If the method has a registered mapping to a child method location, return that location.</li>
     * <li>If the method was deleted, return {@link Optional#empty()}.</li>
     * <li>Otherwise, check its uniform path in {@link #affectedUniformPaths}. If its uniform path was affected, we
     * return {@link Optional#empty()}.</li>
     * <li>Otherwise, we return the parent method location as fallback.</li>
     * </ol>
     */
    Optional<String> mapParentToChildMethodLocation(String parentMethodLocation) {
        // The explicit mapping takes precedence over the deletion set and the path check.
        if (parentToChildRevisionMethodLocation.containsKey(parentMethodLocation)) {
            return Optional.of(parentToChildRevisionMethodLocation.get(parentMethodLocation));
        }

        if (methodLocationsDeletedInChildRevision.contains(parentMethodLocation)) {
            return Optional.empty();
        }
        String uniformPath = MethodInfoIndex.getUniformPath(parentMethodLocation);
        // A method in an affected path without a mapping cannot be followed, e.g. one that no
        // child method names as its predecessor, so it is treated as gone.
        if (affectedUniformPaths.contains(uniformPath)) {
            return Optional.empty();
        }
        // Paths outside the delta are unchanged, so the key carries over as is.
        return Optional.of(parentMethodLocation);
    }

    /**
     * Takes a child method location and maps it to a parent method location.
     */
    Optional<String> mapChildToParentMethodLocation(String childMethodLocation) {
        if (childToParentRevisionMethodLocation.containsKey(childMethodLocation)) {
            return Optional.of(childToParentRevisionMethodLocation.get(childMethodLocation));
        }

        // Mirrors the parent-to-child rules, with additions in place of deletions.
        if (methodLocationsAddedInChildRevision.contains(childMethodLocation)) {
            return Optional.empty();
        }
        String uniformPath = MethodInfoIndex.getUniformPath(childMethodLocation);
        if (affectedUniformPaths.contains(uniformPath)) {
            return Optional.empty();
        }

        return Optional.of(childMethodLocation);
    }

    /**
     * For a single parent commit, this method returns all parent method locations that are no longer existing inside
     * the child revision.
     */
    Set<String> getNoLongerExistingMethodLocationsInChildRevision() {
        // Keys still used as child locations still exist. Example: swapping a->b and b->a puts
        // both in the affected set, but both are child values, so neither is returned.
        Set<String> changedOrDeletedMethodKeys = getAffectedParentMethodLocations();
        changedOrDeletedMethodKeys.removeAll(parentToChildRevisionMethodLocation.values());
        return changedOrDeletedMethodKeys;
    }

    /**
     * Returns parent method locations that have a different method key/signature in the child revision, or were
     * deleted.
     */
    Set<String> getAffectedParentMethodLocations() {
        // A fresh set, so callers may modify the result.
        Set<String> changedOrDeletedMethodKeys = new HashSet<>(
                getMethodLocationsChangedFromParentToChildRevision().keySet());
        changedOrDeletedMethodKeys.addAll(methodLocationsDeletedInChildRevision);
        return changedOrDeletedMethodKeys;
    }

    /**
     * Returns all method locations inside the child revision that were marked as "changed" (again) in this revision.
     * These will be the method locations of the child revision where tests executing these methods are marked as
     * impacted due to a "code change".
     */
    Set<String> getMethodLocationsInChildRevisionWithChangedMethodBody() {
        // Returns the live set, not a copy.
        return methodLocationsInChildRevisionWithChangedMethodBody;
    }

    /** Returns the parent revision method locations that were deleted in the child revision. */
    Set<String> getMethodLocationsDeletedInChildRevision() {
        return methodLocationsDeletedInChildRevision;
    }

    /**
     * Builds a list of {@link MethodLocationMapper} instances (one for each parent commit) to map between the
     * respective children method locations and their parent method locations.
     */
    static List<MethodLocationMapper> buildMethodLocationMappers(CommitDescriptor commit,
            KeyDelta childMethodInfoIndexDelta, MethodInfoIndex childMethodInfoIndex,
            MethodInfoIndex... parentMethodInfoIndices) throws StorageException {
        // Only added or changed paths have child methods carrying predecessor keys.
        List<String> changedUniformPaths = childMethodInfoIndexDelta.getAddedOrChangedKeysAsStrings();
        List<AssociatedMethodInfo> changedMethodInfos = childMethodInfoIndex
                .getAssociatedMethodInfosForExactPaths(changedUniformPaths);

        int numParents = parentMethodInfoIndices.length;
        List<MethodLocationMapper> parentToChildMethodLocationMappers = new ArrayList<>(numParents);
        for (int i = 0; i < numParents; i++) {
            // One mapper per parent, with index i matching parentMethodInfoIndices[i] and
            // predecessor key i. All of them share the affected paths of this child delta.
            parentToChildMethodLocationMappers.add(new MethodLocationMapper(childMethodInfoIndexDelta));
        }

        for (AssociatedMethodInfo info : changedMethodInfos) {
            List<String> parentMethodLocationKeys = info.extractPredecessorKeys();

            // Predecessor keys are positional per parent, so the counts must agree.
            CCSMAssert.isTrue(numParents == parentMethodLocationKeys.size(),
                    "Method must have a predecessor entry for every parent commit!");
            String childMethodLocationKey = info.getKey();
            for (int i = 0; i < numParents; i++) {
                // A null predecessor key registers the method as added relative to that parent.
                String parentMethodLocationKey = parentMethodLocationKeys.get(i);
                parentToChildMethodLocationMappers.get(i).register(parentMethodLocationKey, childMethodLocationKey);
            }

            // This is a real change of the method content and not just a file/jar rename or source move
            if (info.getLastChangedTimestamp() == commit.getTimestamp()) {
                // A body change in this commit is recorded for every parent alike.
                for (int i = 0; i < numParents; i++) {
                    parentToChildMethodLocationMappers.get(i).registerRealChange(childMethodLocationKey);
                }
            }
        }

        // Checks for all parent method infos whether they no longer exist as a method location in the child revision
        // (only same uniform paths). This can happen if a method was simply deleted. In that case, no method info
        // in the child revision has any predecessor information, as it doesn't exist anymore. Therefore, the deleted
        // method info is not part of the method location key mapping so far.
        registerDeletionsForNoLongerExistingMethodLocations(childMethodInfoIndexDelta,
                parentToChildMethodLocationMappers, parentMethodInfoIndices);

        return parentToChildMethodLocationMappers;
    }

    /**
     * Registers the given method location as a real change.
     */
    private void registerRealChange(String childMethodLocationKey) {
        methodLocationsInChildRevisionWithChangedMethodBody.add(childMethodLocationKey);
    }

    /**
     * Checks for all parent method infos whether they no longer exist as a method location in the child revision (only
     * same uniform paths). This can happen if a method was simply deleted. In that case, no method info in the child
     * revision has any predecessor information, as it doesn't exist anymore. Therefore, the deleted method info is not
     * part of the method location key mapping so far.
     */
    private static void registerDeletionsForNoLongerExistingMethodLocations(KeyDelta childMethodInfoIndexDelta,
            List<MethodLocationMapper> parentToChildMethodLocationMappers, MethodInfoIndex[] parentMethodInfoIndices)
            throws StorageException {
        // All keys, including deleted paths, so that methods of removed files are found in the
        // parents.
        List<String> allMethodInfoIndexKeysFromDelta = childMethodInfoIndexDelta.getAllKeysAsStrings();
        for (int i = 0; i < parentMethodInfoIndices.length; i++) {
            List<AssociatedMethodInfo> parentMethodInfos = parentMethodInfoIndices[i]
                    .getAssociatedMethodInfosForExactPaths(allMethodInfoIndexKeysFromDelta);
            MethodLocationMapper methodLocationMapper = parentToChildMethodLocationMappers.get(i);
            for (AssociatedMethodInfo info : parentMethodInfos) {
                String methodLocationKey = info.getKey();
                Optional<String> childLocation = methodLocationMapper
                        .mapParentToChildMethodLocation(methodLocationKey);
                if (!childLocation.isPresent()) {
                    // Here, we register a deletion (also mapping the parent location to child location null)
                    methodLocationMapper.register(methodLocationKey, null);
                }
            }
        }
    }
}
