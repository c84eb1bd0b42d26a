/*
 * Both setters receive an index together with its delta and must be called before process, which
 * reads all four fields. process first gathers component paths from the changed mapping keys, then
 * adds the components mapped to any changed file path of the metric directory, then widens the set
 * to every parent component below the architecture root. For each of these components it collects
 * the files of all mappings below it, aggregates their directory entries with the public schema,
 * and writes the result, or removes the entry if no file is mapped. The static aggregate is also
 * used by MetricDirectoryIndexSynchronizer for directories.
 */
package org.solmerio.engine.index.resource.metrics.architecture;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry.EAggregation;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Computes the metric directory entries of architecture components: the aggregation (per the metric schema) of the
 * entries of the files mapped to the component or its sub-components by the
 * {@link MetricsToArchitectureMetricsMappingIndex}. Recomputed are the components whose mappings changed, the
 * components of files whose entries changed, and all their parent components.
 */
@ASolmeRioProcessor(description = "Aggregates the metrics of files into the metrics of architecture components.")
public class ArchitectureMetricsIndexSynchronizer extends SolmeRioProcessorBase {

	/** The metric schema. */
	@ASolmeRioFieldParameter(parameter = "metric-schema", attribute = "r-index", description = "The metric schema.")
	public MetricSchemaIndex metricSchemaIndex;

	/** The mappings from architecture components to files. */
	private MetricsToArchitectureMetricsMappingIndex mappingIndex;

	/** The changes of the mappings. */
	private KeyDelta mappingDelta;

	/** The metric directory (file entries are read, component entries written). */
	private MetricDirectoryIndex metricDirectoryIndex;

	/** The changes of the metric directory. */
	private KeyDelta metricDirectoryDelta;

	/** Sets the mapping index and its changes. */
	@ASolmeRioParameter(name = "metric-to-arch-mapping", minOccurrences = 1, maxOccurrences = 1, description = "The mappings from architecture components to files.")
	public void setMappingIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index.") MetricsToArchitectureMetricsMappingIndex mappingIndex,
			@ASolmeRioAttribute(name = "delta", description = "The changes.") KeyDelta mappingDelta) {
		this.mappingIndex = mappingIndex;
		this.mappingDelta = mappingDelta;
	}

	/** Sets the metric directory and its changes. */
	@ASolmeRioParameter(name = "metric-directory", minOccurrences = 1, maxOccurrences = 1, description = "The metric directory.")
	public void setMetricDirectoryIndex(
			@ASolmeRioAttribute(name = "rw-index", description = "The index.") MetricDirectoryIndex metricDirectoryIndex,
			@ASolmeRioAttribute(name = "delta", description = "The changes.") KeyDelta metricDirectoryDelta) {
		this.metricDirectoryIndex = metricDirectoryIndex;
		this.metricDirectoryDelta = metricDirectoryDelta;
	}

	@Override
	public Object process() throws SolmeRioException {
		// A TreeSet drops duplicate components, since one component has one mapping key per file.
		Set<String> components = new TreeSet<>();
		for (String mapping : mappingDelta.getAllKeysAsStrings()) {
			components.add(MetricsToArchitectureMetricsMappingIndex.getComponentPath(mapping));
		}
		// Delta keys under the architecture root are entries this processor writes itself, so only
		// file and directory paths are kept.
		Set<String> changedFiles = new LinkedHashSet<>();
		for (String path : metricDirectoryDelta.getAllKeysAsStrings()) {
			if (!ArchitectureMetricsUtils.isArchitectureArtifactPath(path)) {
				changedFiles.add(path);
			}
		}
		// Scanning every mapping below the root is skipped when no file entry changed.
		if (!changedFiles.isEmpty()) {
			for (String mapping : mappingIndex.getMappingsBelow(ArchitectureMetricsUtils.ARCHITECTURE_ROOT)) {
				if (changedFiles.contains(MetricsToArchitectureMetricsMappingIndex.getFile(mapping))) {
					components.add(MetricsToArchitectureMetricsMappingIndex.getComponentPath(mapping));
				}
			}
		}
		// The loop stops once the path no longer starts with the root plus "/", so the root itself
		// gets no entry. For example, ROOT/a/b adds ROOT/a/b and ROOT/a, then stops at ROOT.
		Set<String> componentsWithParents = new TreeSet<>();
		for (String component : components) {
			String path = component;
			while (path.startsWith(ArchitectureMetricsUtils.ARCHITECTURE_ROOT + "/")) {
				componentsWithParents.add(path);
				path = path.substring(0, path.lastIndexOf('/'));
			}
		}

		// The public schema is used because file entries in the metric directory hold only the
		// public metrics, so positions line up.
		MetricDirectorySchema schema = metricSchemaIndex.getPublicSchema();
		PairList<String, MetricDirectoryEntry> entries = new PairList<>();
		List<String> emptyComponents = new ArrayList<>();
		for (String component : componentsWithParents) {
			// A TreeSet counts a file mapped to several sub-components only once, so sums are not
			// inflated.
			Set<String> files = new TreeSet<>();
			for (String mapping : mappingIndex.getMappingsBelow(component)) {
				files.add(MetricsToArchitectureMetricsMappingIndex.getFile(mapping));
			}
			// A component with no mappings left loses its entry instead of keeping a stale
			// aggregate.
			if (files.isEmpty()) {
				emptyComponents.add(component);
				continue;
			}
			// Files without a directory entry give null entries, which aggregate skips.
			entries.add(component, aggregate(component, schema, metricDirectoryIndex.getValues(new ArrayList<>(files))));
		}
		metricDirectoryIndex.removeValues(emptyComponents);
		metricDirectoryIndex.setValues(entries);
		return null;
	}

	/** Aggregates the entries (null entries of unknown files are skipped). */
	public static MetricDirectoryEntry aggregate(String component, MetricDirectorySchema schema,
			List<MetricDirectoryEntry> fileEntries) throws StorageException {
		// Metrics with aggregation NONE keep their unset slot.
		MetricDirectoryEntry result = new MetricDirectoryEntry(component, schema.size());
		for (int position = 0; position < schema.size(); position++) {
			MetricDirectorySchemaEntry schemaEntry = schema.getEntry(position);
			if (schemaEntry.getAggregation() == EAggregation.NONE) {
				continue;
			}
			Object aggregated = null;
			for (MetricDirectoryEntry fileEntry : fileEntries) {
				// Entries shorter than the schema contribute nothing for the positions they lack.
				if (fileEntry == null || position >= fileEntry.getValues().length) {
					continue;
				}
				aggregated = combine(aggregated, fileEntry.getValueWithoutNullAssert(position),
						schemaEntry.getAggregation());
			}
			// This stays null when no file has a value for the metric.
			result.setValue(position, aggregated);
		}
		return result;
	}

	/** Combines two values: numbers by sum or maximum, assessments by adding their counts. */
	private static Object combine(Object aggregated, Object value, EAggregation aggregation) {
		// A null value leaves the accumulator unchanged, so files missing a metric do not reset
		// it.
		if (value == null) {
			return aggregated;
		}
		if (value instanceof Assessment) {
			// A new Assessment is built on each call, so neither input is modified by add.
			Assessment sum = new Assessment();
			if (aggregated instanceof Assessment) {
				sum.add((Assessment) aggregated);
			}
			sum.add((Assessment) value);
			return sum;
		}
		if (value instanceof Number) {
			double number = ((Number) value).doubleValue();
			// The first number starts the accumulator, and results are Doubles. For example, 3 and
			// 5 give 5.0 under MAX.
			if (!(aggregated instanceof Number)) {
				return number;
			}
			double previous = ((Number) aggregated).doubleValue();
			if (aggregation == EAggregation.MAX) {
				return Math.max(previous, number);
			}
			// Every aggregation other than MAX sums, so 3 and 5 give 8.0.
			return previous + number;
		}
		// Values that are neither assessments nor numbers are ignored.
		return aggregated;
	}
}
