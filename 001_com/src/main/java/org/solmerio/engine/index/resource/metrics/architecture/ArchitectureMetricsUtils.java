package org.solmerio.engine.index.resource.metrics.architecture;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Utility methods for the metrics of architecture components (paths below the architecture root path). */
public class ArchitectureMetricsUtils {

	/** The root path of the architectures. */
	public static final String ARCHITECTURE_ROOT = UniformPath.EType.ARCHITECTURE.getPrefix();

	/** File placeholder of components without files. */
	private static final String NO_MAPPING = "--NO_MAPPING--";

	/** Returns whether the uniform path is (below) the architecture root path. */
	public static boolean isArchitectureArtifactPath(String uniformPath) {
		// Requires an exact match or a "/" after the root, so a path like ROOT + "x" does not
		// count.
		return uniformPath.equals(ARCHITECTURE_ROOT) || uniformPath.startsWith(ARCHITECTURE_ROOT + "/");
	}

	/**
	 * Returns the source files of the component with the given path and its sub-components, each mapped to the path
	 * of the (innermost) component it belongs to.
	 */
	public static Map<String, String> getRecursivePathMappings(MetricsToArchitectureMetricsMappingIndex index,
			String componentPath) throws StorageException {
		Map<String, String> result = new HashMap<>();
		// Stripped because getMappingsBelow appends "/" itself, so "ROOT/a/" must become "ROOT/a"
		// to find that component's mappings.
		for (String mapping : index.getMappingsBelow(stripTrailingSlash(componentPath))) {
			String file = MetricsToArchitectureMetricsMappingIndex.getFile(mapping);
			// The placeholder only marks components without files and is never returned as a file.
			if (NO_MAPPING.equals(file)) {
				continue;
			}
			String mappedComponentPath = MetricsToArchitectureMetricsMappingIndex.getComponentPath(mapping);
			String known = result.get(file);
			// A file mapped to several components keeps the longest component path, e.g. ROOT/a/b
			// rather than ROOT/a, which for nested components is the innermost.
			if (known == null || mappedComponentPath.length() > known.length()) {
				result.put(file, mappedComponentPath);
			}
		}
		return result;
	}

	/** Returns the source files of the component with the given path and its sub-components. */
	public static Set<String> getLeafPaths(MetricsToArchitectureMetricsMappingIndex index, String componentPath)
			throws StorageException {
		// Copied into a TreeSet to return the files sorted.
		return new TreeSet<>(getRecursivePathMappings(index, componentPath).keySet());
	}

	/** Returns the source files of the architecture component with the given path, read from the project. */
	public static Set<String> getArchitectureFreeSourcePaths(String componentPath,
			SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption)
			throws StorageException {
		MetricsToArchitectureMetricsMappingIndex index = projectStorageSystem
				.openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class, historyAccessOption);
		return getLeafPaths(index, componentPath);
	}

	private static String stripTrailingSlash(String path) {
		if (path.endsWith("/")) {
			return path.substring(0, path.length() - 1);
		}
		return path;
	}
}
