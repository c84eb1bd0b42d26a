package com.melnevo.index.testimpact;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;

/** Container for all updates of the {@link TestsToMethodsMapIndex} */
class TestsToMethodsMapIndexUpdate {
    /** Keys are the method locations and the collections are all tests that cover those methods */
    final SetMap<String, PartitionAndTest> methodLocationToTests;

    /**
     * Method location keys which are covered by tests but also not longer part of the AST.
     * These must be deleted in the index
     */
    final List<String> deletedMethodLocations;

    /**
     * Test to method location-key mapping. Represents all method_location-keys that where covered by a test in the
     * coverage.
     */
    final Map<PartitionAndTest, MethodSet> testToMethodLocations;

    TestsToMethodsMapIndexUpdate(SetMap<String, PartitionAndTest> methodLocationToTests,
                                        List<String> deletedMethodLocations,
                                        Map<PartitionAndTest, MethodSet> testToMethodLocations) {
        // An update may not both rewrite and delete the same method location key. The store
        // applies deletes first and then puts, so an overlapping key would end up rewritten rather
        // than deleted.
        Set<String> overlappingMethodLocations = CollectionUtils
                .intersectionSet(methodLocationToTests.getKeys(), deletedMethodLocations);
        CCSMAssert.isTrue(overlappingMethodLocations.isEmpty(),
                () -> "The updated method location to tests mapping can't contain method location keys which are also deleted. " +
                        "Overlapping method location keys are: " + overlappingMethodLocations);
        // The collections are kept as given, not copied, so later changes made by the caller show
        // up in this update.
        this.methodLocationToTests = methodLocationToTests;
        this.deletedMethodLocations = deletedMethodLocations;
        this.testToMethodLocations = testToMethodLocations;
    }
}
