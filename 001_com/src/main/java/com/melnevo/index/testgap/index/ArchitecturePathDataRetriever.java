package com.melnevo.index.testgap.index;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.AssociatedMethodTimestamp;
import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.index.testgap.index.UnassessedTestGapData.UnassessedMethodData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Loads all (unassessed) data for the given architecture path (by getting the
 * source paths mapped to the architecture and by using the method info and
 * last-tested indexes for the individual source paths)
 */
public class ArchitecturePathDataRetriever implements ITgaDataRetriever {

	/**
	 * The path to assess data for
	 */
	private final String uniformPath;

	/**
	 * The partitions to assess data for
	 */
	private final List<String> partitions;
	private final TgaDataRetrieverIndexes dataRetrieverIndexes;
	private final CrossAnnotator crossAnnotator;

	public ArchitecturePathDataRetriever(String uniformPath, List<String> partitions,
										 TgaDataRetrieverIndexes dataRetrieverIndexes,
										 CrossAnnotator crossAnnotator) {
		this.uniformPath = uniformPath;
		this.partitions = partitions;
		this.crossAnnotator = crossAnnotator;
		this.dataRetrieverIndexes = dataRetrieverIndexes;
	}

	@Override
	public UnassessedTestGapData fetchData() throws StorageException {
		// This path is the root that holds all architectures and is handled by collecting every
		// architecture below it.
		if (uniformPath.equals("-architectures-")) {
			return new UnassessedTestGapData(createDataForRootPathToArchitectures());
		}

		// this maps from a uniform path (can be no file!) to an uniform path
		Map<String, String> sourceToArchitecturePathMap = ArchitectureMetricsUtils
				.getRecursivePathMappings(dataRetrieverIndexes.getMetricsToArchitectureMetricsMappingIndex(), uniformPath);
		// Only the source paths mapped to this architecture path are queried, by exact path.
		UnassessedTestGapData dataWithoutArchitecturePaths = fetchDataForUniformPaths(
				sourceToArchitecturePathMap.keySet());

		// we change the source paths of the methods back to their architecture paths
		List<UnassessedMethodData> methodsWithArchitecturePaths = changeUniformPathBackToArchitecturePath(
				dataWithoutArchitecturePaths, sourceToArchitecturePathMap);

		return new UnassessedTestGapData(methodsWithArchitecturePaths);
	}

	// Gets data for architecture paths or java paths
	private UnassessedTestGapData fetchDataForUniformPaths(Collection<String> uniformPaths)
			throws StorageException {
		List<String> uniformPathList = new ArrayList<>(uniformPaths);

		List<AssociatedMethodInfo> methodInfos = dataRetrieverIndexes.getMethodInfoIndex()
				.getAssociatedMethodInfosForExactPaths(uniformPathList);
		List<AssociatedMethodTimestamp> testInfos = dataRetrieverIndexes.getMethodLastTestedIndex()
				.getTestInfosForPartitionsAndExactPaths(partitions, uniformPathList, dataRetrieverIndexes
						.getPartitionLastUpdateIndex().getPartitionToLastUpdateMap());

		return DataRetrieverUtils.createUnassessedTestGapData(methodInfos, testInfos, crossAnnotator,
				dataRetrieverIndexes.getExtendedResourceTypeIndex());
	}

	/**
	 * Returns all method information for all architectures below the
	 * architecture root, with uniform paths translated to architecture paths.
	 *
	 * @return a list of all methods information which lie within the root, or an
	 *         empty list if there is no architecture root
	 */
	private List<UnassessedMethodData> createDataForRootPathToArchitectures() throws StorageException {
		ContainerIndex containerIndex = dataRetrieverIndexes.getContainerIndex();
		ContainerInfo containerInfo = containerIndex.getValue("-architectures-");
		if (containerInfo == null) {
			return CollectionUtils.emptyList();
		}

		// The architectures are gathered first so that all their source paths can be fetched in a
		// single query.
		Set<String> architectures = getArchitectures(containerInfo, containerIndex);

		List<Map<String, String>> pathMappings = new ArrayList<>();
		Set<String> sourcePaths = new HashSet<>();
		for (String architecture : architectures) {
			Map<String, String> sourceToArchitecturePathMap = ArchitectureMetricsUtils
					.getRecursivePathMappings(dataRetrieverIndexes.getMetricsToArchitectureMetricsMappingIndex(), architecture);
			pathMappings.add(sourceToArchitecturePathMap);
			sourcePaths.addAll(sourceToArchitecturePathMap.keySet());
		}

		UnassessedTestGapData dataWithoutArchitecturePaths = fetchDataForUniformPaths(sourcePaths);

		List<UnassessedMethodData> methods = new ArrayList<>();
		// A source path mapped by several architectures appears once for each of them, because
		// each mapping translates the shared result separately.
		for (Map<String, String> pathMapping : pathMappings) {
			List<UnassessedMethodData> translatedMethods = changeUniformPathBackToArchitecturePath(
					dataWithoutArchitecturePaths, pathMapping);
			methods.addAll(translatedMethods);
		}
		return methods;
	}

	/**
	 * Recurses through containers until it reaches entries ending in ".architecture"; every child
	 * that is not an architecture is assumed to have a container entry.
	 */
	private Set<String> getArchitectures(ContainerInfo containerInfo, ContainerIndex containerIndex) throws StorageException {
		Set<String> architectures = new HashSet<>();
		Set<String> children = containerInfo.getChildren();
		for (String child : children) {
			if (child.endsWith(".architecture")) {
				architectures.add(child);
			} else {
				architectures.addAll(getArchitectures(containerIndex.getValue(child), containerIndex));
			}
		}
		return architectures;
	}

	private static List<UnassessedMethodData> changeUniformPathBackToArchitecturePath(
			UnassessedTestGapData dataWithoutArchitecturePaths,
			Map<String, String> sourceToArchitecturePathMap) {
		List<UnassessedMethodData> translatedMethods = new ArrayList<>();
		for (UnassessedMethodData method : dataWithoutArchitecturePaths.getMethods()) {
			String architecturePath = sourceToArchitecturePathMap.get(method.getLocation().getUniformPath());
			// Methods whose path is not mapped to this architecture are dropped.
			if (architecturePath == null) {
				continue;
			}
			translatedMethods.add(method.withUniformPath(architecturePath));
		}
		return translatedMethods;
	}

}
