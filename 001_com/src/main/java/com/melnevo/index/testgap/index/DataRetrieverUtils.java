package com.melnevo.index.testgap.index;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.AssociatedMethodTimestamp;
import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLocation;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;

/** Utilities for data creation and filtering in {@link ITgaDataRetriever}. */
class DataRetrieverUtils {

	/**
	 * Matches the given {@link AssociatedMethodTimestamp}s with the given
	 * {@link MethodInfo} and {@link MethodLocation} and creates
	 * {@link UnassessedTestGapData.UnassessedMethodData}.
	 */
	public static UnassessedTestGapData createUnassessedTestGapData(List<AssociatedMethodInfo> allMethodsInfos,
			List<AssociatedMethodTimestamp> testInfos,
			CrossAnnotator crossAnnotator, ExtendedResourceTypeIndex extendedResourceTypeIndex)
			throws StorageException {
		// Test infos are grouped under the same path-and-region key used for the lookup below, so
		// a method matches a test info only when both its uniform path and its region are equal.
		ListMap<String, AssociatedMethodTimestamp> testInfoByMethodLocation = new ListMap<>();
		// This filter mutates the caller's list in place, so the caller's list loses trivial and
		// test-code methods too.
		filterMethods(allMethodsInfos, extendedResourceTypeIndex);
		for (AssociatedMethodTimestamp testInfo : testInfos) {
			testInfoByMethodLocation.add(
					MethodInfoIndex.makeKeyFromPathAndRegion(testInfo.getUniformPath(),
							testInfo.getAssociatedRegion()),
					testInfo);
		}

		UnassessedTestGapData result = new UnassessedTestGapData();

		for (AssociatedMethodInfo methodInfo : allMethodsInfos) {
			List<AssociatedMethodTimestamp> correspondingTestInfos = testInfoByMethodLocation
					.getCollection(MethodInfoIndex.makeKeyFromPathAndRegion(methodInfo.getUniformPath(),
							methodInfo.getAssociatedRegion()));
			// UNTESTED_TIMESTAMP marks a method with no matching test info.
			long lastTestedTimestamp = UnassessedTestGapData.UNTESTED_TIMESTAMP;
			// getCollection yields null when no test info has this key, so the null check is
			// needed before streaming.
			if (correspondingTestInfos != null) {
				// Several test infos can match one method, for example one per partition; the
				// latest timestamp wins. With timestamps 100 and 250, the result is 250.
				lastTestedTimestamp = correspondingTestInfos.stream()
						.mapToLong(AssociatedMethodTimestamp::getTimestamp).max()
						.orElse(UnassessedTestGapData.UNTESTED_TIMESTAMP);
			}

			MethodLocation methodLocation = new MethodLocation(methodInfo.getUniformPath(),
					methodInfo.getAssociatedRegion());
			UnassessedTestGapData.UnassessedMethodData methodData = new UnassessedTestGapData.UnassessedMethodData(
					methodLocation,
					methodInfo.getCreationTimestamp(), methodInfo.getLastChangedTimestamp(), lastTestedTimestamp,
					crossAnnotator.isExecutedByCrossAnnotation(methodInfo), methodInfo.getMethodName());
			result.addMethod(methodData);
		}

		return result;
	}

	/**
	 * Removes methods that are either located in the test code or otherwise
	 * determined to be filtered from the result (e.g. {@link MethodInfo#isTrivial()
	 * trivial} methods).
	 */
	private static void filterMethods(List<AssociatedMethodInfo> allMethodsInfos,
			ExtendedResourceTypeIndex extendedResourceTypeIndex) throws StorageException {
		// Trivial methods are dropped before the paths are collected, so the test-code lookup only
		// covers methods that are kept.
		allMethodsInfos.removeIf(MethodInfo::isTrivial);

		List<String> uniformPaths = CollectionUtils.map(allMethodsInfos,
				methodInfo -> methodInfo.getLocation().getUniformPath());
		Set<String> testUniformPaths = new HashSet<>();

		// The returned list must be index-aligned with uniformPaths, since entry i is read as the
		// answer for path i.
		List<Boolean> isTestCode = extendedResourceTypeIndex.isTestCode(uniformPaths);
		for (int i = 0; i < uniformPaths.size(); i++) {
			if (isTestCode.get(i)) {
				testUniformPaths.add(uniformPaths.get(i));
			}
		}

		// The removal goes by path, so all methods in a file classified as test code are dropped.
		allMethodsInfos.removeIf(methodInfo -> testUniformPaths.contains(methodInfo.getLocation().getUniformPath()));
	}

	/**
	 * Creates {@link UnassessedTestGapData.UnassessedMethodData} for every method
	 * inside allMethods. The executed methods will have lastTestTimestamp =
	 * testTimestamp and those who have not been executed will have
	 * {@link UnassessedTestGapData#UNTESTED_TIMESTAMP}.
	 * 
	 * @param allMethods          All methods that should be returned.
	 * @param methodsExecutedByTest Can be a subset of {@code allMethods} and
	 *                              represents the effectively executed methods by
	 *                              the test.
	 */
	public static UnassessedTestGapData createUnassessedTestExecutionData(List<AssociatedMethodInfo> allMethods,
			Set<AssociatedMethodInfo> methodsExecutedByTest, long testTimestamp,
			CrossAnnotator crossAnnotator, ExtendedResourceTypeIndex extendedResourceTypeIndex)
			throws StorageException {
		// Filtering happens before the loop, so only methods outside test code and not trivial get
		// an entry.
		filterMethods(allMethods, extendedResourceTypeIndex);

		UnassessedTestGapData result = new UnassessedTestGapData();

		for (AssociatedMethodInfo methodInfo : allMethods) {

			// Every executed method gets the same testTimestamp and not a per-method time.
			long lastTestedTimestamp = UnassessedTestGapData.UNTESTED_TIMESTAMP;
			// This lookup relies on equals and hashCode of AssociatedMethodInfo, because the set
			// holds separate objects from the list entries.
			if (methodsExecutedByTest.contains(methodInfo)) {
				lastTestedTimestamp = testTimestamp;
			}

			MethodLocation methodLocation = new MethodLocation(methodInfo.getUniformPath(),
					methodInfo.getAssociatedRegion());
			UnassessedTestGapData.UnassessedMethodData methodData = new UnassessedTestGapData.UnassessedMethodData(
					methodLocation,
					methodInfo.getCreationTimestamp(), methodInfo.getLastChangedTimestamp(), lastTestedTimestamp,
					crossAnnotator.isExecutedByCrossAnnotation(methodInfo), methodInfo.getMethodName());
			result.addMethod(methodData);
		}

		return result;
	}
}
