/*
 * Builds test gap data from the view of a single test. fetchData asks the tests-to-methods index
 * which method keys pathToTest covered in the given partitions and when that test last ran. It
 * resolves those keys to method infos and passes them to
 * DataRetrieverUtils.createUnassessedTestExecutionData. Every covered method gets the same test
 * timestamp, and any method outside the covered set gets UNTESTED_TIMESTAMP.
 */
package com.melnevo.index.testgap.index;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testimpact.TestsToMethodsMapIndex;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Retrieves data for all methods that are executed by the given {@link #pathToTest}
 */
public class SingleTestDataRetriever implements ITgaDataRetriever {

	private final MethodInfoIndex methodInfoIndex;
	private final CrossAnnotator crossAnnotator;
	private final UniformPath pathToTest;
	private final List<String> partitions;
	private final TestsToMethodsMapIndex testsToMethodsMapIndex;
	private final ExtendedResourceTypeIndex extendedResourceTypeIndex;
	/**
	 * When true, the result holds only the covered methods; when false, the method list comes from
	 * a path-prefix query on the method info index.
	 */
	private final boolean showOnlyExecutedMethods;

	public SingleTestDataRetriever(MethodInfoIndex methodInfoIndex, CrossAnnotator crossAnnotator,
			UniformPath pathToTest, List<String> partitions, TestsToMethodsMapIndex testsToMethodsMapIndex,
			ExtendedResourceTypeIndex extendedResourceTypeIndex, boolean showOnlyExecutedMethods) {
		this.methodInfoIndex = methodInfoIndex;
		this.crossAnnotator = crossAnnotator;
		this.pathToTest = pathToTest;
		this.partitions = partitions;
		this.testsToMethodsMapIndex = testsToMethodsMapIndex;
		this.extendedResourceTypeIndex = extendedResourceTypeIndex;
		this.showOnlyExecutedMethods = showOnlyExecutedMethods;
	}

	@Override
	public UnassessedTestGapData fetchData() throws StorageException {
		// The covered methods come back as string keys, which must be split before the method
		// infos can be looked up.
		Set<String> methodsCoveredByTest = testsToMethodsMapIndex.getMethodsCoveredBy(pathToTest, partitions);
		// This single timestamp is later given to every executed method, whichever method it is.
		long testTimestamp = testsToMethodsMapIndex.getLastTimestampOf(pathToTest, partitions);

		// Each key becomes a (uniform path, region) pair for the exact-location lookup below.
		PairList<String, OffsetBasedRegion> methodKeys = methodsCoveredByTest.stream()
				.map(MethodInfoIndex::getUniformPathAndRegion)
				.collect(PairList.toPairList());

		List<AssociatedMethodInfo> methodInfosCoveredByTest = methodInfoIndex.getMethodInfosForExactPathsAndRegions(methodKeys);
		if (showOnlyExecutedMethods) {
			// The same infos serve as both the method list and the executed set, so every method
			// left after filtering gets testTimestamp. The set is built before filterMethods
			// shrinks the list in place, so that shrinking does not touch the set.
			return DataRetrieverUtils.createUnassessedTestExecutionData(methodInfosCoveredByTest,
					new HashSet<>(methodInfosCoveredByTest), testTimestamp, crossAnnotator, extendedResourceTypeIndex);
		} else {
			// Methods from this query that are not in the executed set end up with
			// UNTESTED_TIMESTAMP.
			List<AssociatedMethodInfo> allMethodInfos = methodInfoIndex.getMethodInfosForPathPrefix("");
			return DataRetrieverUtils.createUnassessedTestExecutionData(allMethodInfos,
					new HashSet<>(methodInfosCoveredByTest), testTimestamp, crossAnnotator, extendedResourceTypeIndex);
		}
	}
}
