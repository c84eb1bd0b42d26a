package org.solmerio.engine.service.resource;

import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.process.ProcessArtifactIndexes;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.tests.TestExecutionIndexes;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Utils shared by the separate resource classes. */
public abstract class ResourceServiceUtils {

	/**
	 * Create a {@link MetricDirectorySchema} from the respective
	 * {@link MetricSchemaIndex} provided by the {@link SchemaAwareStorageSystem}
	 * for the given file and given {@link HistoryAccessOption}. Issue paths,
	 * test paths and non-code paths get their own schema; all other paths use
	 * the global project schema.
	 */
	public static MetricDirectorySchema getMetricDirectorySchema(String uniformPathString,
			SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyAccess) throws StorageException {

		// The string is converted once so the path-kind checks below run on the same parsed form.
		UniformPath uniformPath = UniformPathCompatibilityUtil.convert(uniformPathString);
		// Issue paths take a schema built in code rather than one read from storage, so they need
		// no index and ignore historyAccess.
		if (uniformPath.isIssuePath()) {
			return IssueMetricIndex.createMetricSchema();
		}
		// Order matters: a path that is both a test path and a non-code path gets the test
		// execution schema, because this check comes first.
		if (uniformPath.isTestPath()) {
			return projectStorageSystem.openProjectIndex(MetricSchemaIndex.class, "test-execution-metric-schema",
					historyAccess).getPublicSchema();
		}
		if (uniformPath.isNonCodePath()) {
			return projectStorageSystem.openProjectIndex(ProcessArtifactIndexes.PROCESS_METRIC_SCHEMA_INDEX_TYPE,
					"process-metric-schema", historyAccess).getPublicSchema();
		}
		// Any path that is not an issue, test or non-code path falls through to the global project
		// schema.
		return projectStorageSystem.openProjectIndex(MetricSchemaIndex.class, "metric-schema", historyAccess)
				.getPublicSchema();
	}

	/** @see #getMetricDirectorySchema(String, SchemaAwareStorageSystem, HistoryAccessOption) */
	public static MetricDirectorySchema getMetricDirectorySchema(String uniformPath,
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		// Defaults to reading the head of the unbranched history.
		return getMetricDirectorySchema(uniformPath, projectStorageSystem, HistoryAccessOption.readHeadUnbranched());
	}

	/** Opens the {@link TokenElementIndex} for the given file. */
	public static TokenElementIndex openContentIndex(String uniformPathString, HistoryAccessOption historyAccessOption, SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		// The non-code check comes before the test check here, the reverse of the schema lookup,
		// so a path matching both opens the process artifact index.
		UniformPath uniformPath = UniformPathCompatibilityUtil.convert(uniformPathString);
		if (uniformPath.isNonCodePath()) {
			return projectStorageSystem.openProjectIndex(ProcessArtifactIndexes.PROCESS_ARTIFACT_INDEX_TYPE, "process-artifacts",
					historyAccessOption);
		}
		if (uniformPath.isTestPath()) {
			return projectStorageSystem.openProjectIndex(TestExecutionIndexes.TEST_EXECUTION_CONTENT_INDEX_TYPE, "test-executions-content",
					historyAccessOption);
		}
		// Everything else is ordinary code and uses the shared token element index.
		return IndexUtils.openTokenElementIndex(projectStorageSystem, historyAccessOption);
	}

	/** Opens the {@link ContainerIndex} for the given file. */
	public static ContainerIndex openContainerIndex(String uniformPathString,
			SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption) throws StorageException {
		// Same dispatch order as the content index, so a file's container and content come from
		// matching index families.
		UniformPath uniformPath = UniformPathCompatibilityUtil.convert(uniformPathString);
		if (uniformPath.isNonCodePath()) {
			return projectStorageSystem.openProjectIndex(ProcessArtifactIndexes.PROCESS_ARTIFACT_DIRECTORY_INDEX_TYPE,
					"process-dir", historyAccessOption);
		}
		if (uniformPath.isTestPath()) {
			return projectStorageSystem.openProjectIndex(TestExecutionIndexes.TEST_EXECUTION_DIRECTORY_INDEX_TYPE,
					"test-execution-dir", historyAccessOption);
		}
		return projectStorageSystem.openProjectIndex(ContainerIndex.class, "dir", historyAccessOption);
	}

	/** Opens the {@link MetricDirectoryIndex} for the given file. */
	public static MetricDirectoryIndex openMetricDirectoryIndex(String uniformPathString,
			SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption) throws StorageException {
		// Only converts the string; all dispatch happens in the UniformPath overload.
		return openMetricDirectoryIndex(UniformPathCompatibilityUtil.convert(uniformPathString), projectStorageSystem, historyAccessOption);
	}

	/** Opens the {@link MetricDirectoryIndex} for the given file. */
	public static MetricDirectoryIndex openMetricDirectoryIndex(UniformPath uniformPath,
			SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption) throws StorageException {
		// Non-code paths are checked before test paths, matching the content and container
		// lookups.
		if (uniformPath.isNonCodePath()) {
			return projectStorageSystem.openProjectIndex(ProcessArtifactIndexes.PROCESS_METRICS_DIRECTORY_INDEX_TYPE,
					"process-metrics-dir", historyAccessOption);
		}
		if (uniformPath.isTestPath()) {
			return projectStorageSystem.openProjectIndex(TestExecutionIndexes.TEST_EXECUTION_METRICS_DIRECTORY_INDEX_TYPE,
					"test-execution-metrics-dir", historyAccessOption);
		}
		return projectStorageSystem.openProjectIndex(MetricDirectoryIndex.class, "metrics-dir", historyAccessOption);
	}

	/**
	 * Resolves and returns the unique Architecture Element path. Paths that are
	 * no architecture artifact paths are returned without further resolution.
	 * <br/>
	 * Otherwise the architecture element name (leaf) is searched for in the
	 * indices. If exactly one leaf element was found and it has the same element
	 * name, then the leaf path of this element is returned. In case more than one
	 * or none elements are found, {@link Optional#empty()} is returned.
	 */
	public static Optional<String> resolveUniqueArchitectureElementPath(String uniformPath,
			MetricsToArchitectureMetricsMappingIndex metricsToArchitectureMetricsMappingIndex) throws StorageException {
		// Paths outside architecture artifacts pass through unchanged and are always present in
		// the result.
		if (!ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			return Optional.of(uniformPath);
		}
		if (uniformPath.endsWith("/") || uniformPath.endsWith(".architecture")) {
			// folders and architecture files themselves are not resolved to a unique element
			return Optional.empty();
		}

		// The leaf element name is looked up through the mapping index, which may return several
		// matches.
		Set<String> leafPaths = ArchitectureMetricsUtils.getLeafPaths(metricsToArchitectureMetricsMappingIndex, uniformPath);

		// Zero matches and ambiguous matches are both reported as empty rather than picking one.
		if (leafPaths.size() != 1) {
			return Optional.empty();
		}

		// The set has exactly one element here, so getAny is deterministic.
		String resolvedPath = CollectionUtils.getAny(leafPaths);

		// The single match must still carry the same element name, so a lookup hit on a
		// differently named leaf is rejected.
		if (!UniformPathUtils.getElementName(uniformPath).equals(UniformPathUtils.getElementName(resolvedPath))) {
			return Optional.empty();
		}

		return Optional.of(resolvedPath);
	}
}
