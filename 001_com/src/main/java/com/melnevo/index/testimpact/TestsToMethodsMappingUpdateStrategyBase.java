package com.melnevo.index.testimpact;

import com.melnevo.index.testgap.MethodInfoIndex;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base for all strategies updating the tests to methods mapping. Provides common objects which are required by all
 * strategies.
 */
abstract class TestsToMethodsMappingUpdateStrategyBase {
    /** New version of the {@link MethodInfoIndex} already includes all these changes */
    final MethodInfoIndex methodInfoIndex;

    /** Changes between old and new {@link MethodInfoIndex} */
    final KeyDelta methodInfoIndexDelta;

    /**
     * Subclasses rely on the method info index already containing the changes described by the
     * delta, so both must describe the same state.
     */
    TestsToMethodsMappingUpdateStrategyBase(MethodInfoIndex methodInfoIndex, KeyDelta methodInfoIndexDelta) {
        this.methodInfoIndex = methodInfoIndex;
        this.methodInfoIndexDelta = methodInfoIndexDelta;
    }

    /** Core logic to compile a {@link TestsToMethodsMapIndexUpdate} */
    abstract TestsToMethodsMapIndexUpdate calculateUpdate() throws StorageException;
}
