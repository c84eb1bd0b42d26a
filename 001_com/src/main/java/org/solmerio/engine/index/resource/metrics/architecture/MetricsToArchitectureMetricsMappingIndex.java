package org.solmerio.engine.index.resource.metrics.architecture;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Maps the paths of architecture components (below the architecture root path, e.g.
 * "-architectures-/arch/main.architecture/Component") to the source files they contain. Each mapping is a string of
 * component path and file, see {@link #createMappings(String, Collection)}.
 */
@Index(name = MetricsToArchitectureMetricsMappingIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class MetricsToArchitectureMetricsMappingIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "metrics-to-architecture-metrics";

	/** Separates the component path from the file in a mapping. */
	/* package */ static final String MAPPING_SEPARATOR = "\u0000";

	/** Marks the stored mappings (the information is in the keys). */
	private static final byte[] PRESENT = { 1 };

	/** Constructor. */
	public MetricsToArchitectureMetricsMappingIndex(IStore store) {
		super(store);
	}

	/** Returns the mappings of the component path to each of the files. */
	public static List<String> createMappings(String componentPath, Collection<String> files) {
		List<String> mappings = new ArrayList<>(files.size());
		for (String file : files) {
			mappings.add(componentPath + MAPPING_SEPARATOR + file);
		}
		return mappings;
	}

	/** Returns the component path of a mapping. */
	/* package */ static String getComponentPath(String mapping) {
		return mapping.substring(0, mapping.indexOf(MAPPING_SEPARATOR));
	}

	/** Returns the file of a mapping. */
	/* package */ static String getFile(String mapping) {
		return mapping.substring(mapping.indexOf(MAPPING_SEPARATOR) + MAPPING_SEPARATOR.length());
	}

	/** Stores the mappings. */
	public void setMappedPaths(List<String> mappings) throws StorageException {
		PairList<byte[], byte[]> keysValues = new PairList<>();
		for (String mapping : mappings) {
			keysValues.add(mapping.getBytes(StandardCharsets.UTF_8), PRESENT);
		}
		store.put(keysValues);
	}

	/** Removes the mappings. */
	public void removeMappings(List<String> mappings) throws StorageException {
		store.removeWithStrings(mappings);
	}

	/** Removes all mappings of the architectures with the given (uniform) paths. */
	public void removeArchitectureMetricData(List<String> architecturePaths) throws StorageException {
		for (String architecturePath : architecturePaths) {
			removeMappings(getAllMappingsForArchitecture(architecturePath));
		}
	}

	/**
	 * Returns all mappings of the components of the architecture with the given (uniform) path. Component paths
	 * start with the architecture root and the directory of the architecture file (not its name), so the mappings of
	 * other architectures in the same directory are included as well.
	 */
	public List<String> getAllMappingsForArchitecture(String architecturePath) throws StorageException {
		return getMappingsBelow(UniformPathUtils.concatenate(ArchitectureMetricsUtils.ARCHITECTURE_ROOT,
				UniformPathUtils.getParentPath(architecturePath)));
	}

	/** Returns the mappings of the component with the given path and of all its sub-components. */
	public List<String> getMappingsBelow(String componentPath) throws StorageException {
		List<String> result = new ArrayList<>();
		PairList<byte[], byte[]> entries = store.getEntriesStartingWith(componentPath);
		for (int i = 0; i < entries.size(); ++i) {
			String mapping = new String(entries.getFirst(i), StandardCharsets.UTF_8);
			String mappedComponentPath = getComponentPath(mapping);
			if (mappedComponentPath.equals(componentPath) || mappedComponentPath.startsWith(componentPath + "/")) {
				result.add(mapping);
			}
		}
		return result;
	}
}
