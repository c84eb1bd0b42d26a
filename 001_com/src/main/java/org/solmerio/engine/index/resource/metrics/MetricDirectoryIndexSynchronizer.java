package org.solmerio.engine.index.resource.metrics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy.DivisionMetricSource;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsIndexSynchronizer;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Computes the metric directory from the metrics of files: the entry of each file whose metrics changed (its values
 * in the {@link MetricsIndex}, ratios from their parts) and the entries of the directories above it up to the root
 * (the aggregation, per the metric schema, of the files below them; ratios from the aggregated parts). Entries hold
 * the public metrics in schema order; hidden metrics only feed ratios. Paths without metrics lose their entry. The
 * entries of architecture components are left to the {@link ArchitectureMetricsIndexSynchronizer}.
 */
@ASolmeRioProcessor(description = "Aggregates the metrics of files into the metric directory of files and directories.")
public class MetricDirectoryIndexSynchronizer extends SolmeRioProcessorBase {

	/** The metric schema with the sources of the metrics. */
	@ASolmeRioFieldParameter(parameter = "metric-schema", attribute = "r-index", description = "The metric schema.")
	public MetricSchemaIndex metricSchemaIndex;

	/** The metrics of files. */
	@ASolmeRioFieldParameter(parameter = "metrics", attribute = "r-index", description = "The metrics of files.")
	public MetricsIndex metricsIndex;

	/** The changes of the metrics of files. */
	@ASolmeRioFieldParameter(parameter = "metrics", attribute = "delta", description = "The changed metrics of files.")
	public KeyDelta metricsDelta;

	/** The metric directory. */
	@ASolmeRioFieldParameter(parameter = "metrics-dir", attribute = "rw-index", description = "The metric directory.")
	public MetricDirectoryIndex metricDirectoryIndex;

	@Override
	public Object process() throws SolmeRioException {
		// This is the full schema, hidden metrics included, because the sources use the same
		// positions and hidden metrics feed ratios. Hidden values are dropped only in addOrRemove.
		MetricDirectorySchema schema = metricSchemaIndex.getSchema(false);
		List<IMetricSource> sources = metricSchemaIndex.getMetricSources();
		Set<String> changedPaths = withoutArchitecturePaths(
				PartitionIndexBase.splitKeys(metricsDelta.getAllKeysAsStrings()).getValues());
		// All previously stored paths are read as well as the changed ones, since a directory's
		// aggregate needs every file below it. A stored path becomes a file entry only if the
		// metrics index has values for it.
		Set<String> paths = withoutArchitecturePaths(metricDirectoryIndex.getAllKeys());
		paths.addAll(changedPaths);
		Map<String, MetricDirectoryEntry> files = readFileEntries(new ArrayList<>(paths), schema, sources);

		Set<String> directories = new TreeSet<>();
		for (String path : changedPaths) {
			// This walks up to the root, the empty path, which is added too. For example,
			// "a/b/c.java" adds "a/b", "a" and "". The loop ends only once getParentPath yields
			// the empty path.
			for (String directory = path; !directory.isEmpty();) {
				directory = UniformPathUtils.getParentPath(directory);
				directories.add(directory);
			}
		}
		PairList<String, MetricDirectoryEntry> entries = new PairList<>();
		List<String> removedPaths = new ArrayList<>();
		for (String path : changedPaths) {
			addOrRemove(path, files.get(path), schema, entries, removedPaths);
		}
		for (String directory : directories) {
			List<MetricDirectoryEntry> filesBelow = new ArrayList<>();
			files.forEach((path, entry) -> {
				// The empty root contains every file. Appending the separator keeps "a/bc" from
				// counting as below directory "a/b".
				if (directory.isEmpty() || path.startsWith(directory + UniformPathUtils.SEPARATOR)) {
					filesBelow.add(entry);
				}
			});
			// A directory with no files below it stays null and is removed.
			MetricDirectoryEntry aggregate = null;
			if (!filesBelow.isEmpty()) {
				aggregate = ArchitectureMetricsIndexSynchronizer.aggregate(directory, schema, filesBelow);
				// Ratios are computed again from the aggregated numerator and denominator. This
				// overwrites whatever aggregate put at their positions.
				computeRatios(aggregate, sources);
			}
			addOrRemove(directory, aggregate, schema, entries, removedPaths);
		}
		// Removal runs before storing, so a path that ends up in both lists keeps its new entry.
		metricDirectoryIndex.removeValues(removedPaths);
		metricDirectoryIndex.setValues(entries);
		return null;
	}

	/** Returns the paths except those of architecture components, whose entries the architecture metrics keep. */
	private static Set<String> withoutArchitecturePaths(List<String> paths) {
		Set<String> result = new TreeSet<>();
		for (String path : paths) {
			if (!ArchitectureMetricsUtils.isArchitectureArtifactPath(path)) {
				result.add(path);
			}
		}
		return result;
	}

	/**
	 * Returns the entries (of all metrics of the schema, ratios computed) of those paths that have values in the
	 * metrics index, by path.
	 */
	private Map<String, MetricDirectoryEntry> readFileEntries(List<String> paths, MetricDirectorySchema schema,
			List<IMetricSource> sources) throws StorageException {
		// Only index-backed metrics have stored values. positions records each one's schema
		// position, while division metrics are filled by computeRatios.
		List<Integer> positions = new ArrayList<>();
		List<String> partitions = new ArrayList<>();
		for (int position = 0; position < sources.size(); position++) {
			if (sources.get(position) instanceof IndexMetricSource) {
				positions.add(position);
				partitions.add(((IndexMetricSource) sources.get(position)).getMetricPartition());
			}
		}
		// Values come in partition-major order. With n paths, value i belongs to partition i / n
		// and path i % n. For example, with 3 paths, i = 4 is partition 1, path 1. No paths means
		// no values, so the loop never divides by zero.
		List<Object> values = metricsIndex.getValues(MetricsIndex.buildPartitionAndPathList(partitions, paths));
		Map<String, MetricDirectoryEntry> files = new LinkedHashMap<>();
		for (int i = 0; i < values.size(); i++) {
			if (values.get(i) != null) {
				String path = paths.get(i % paths.size());
				// An entry is sized to the full schema and created only for a path with at least
				// one value.
				files.computeIfAbsent(path, key -> new MetricDirectoryEntry(key, schema.size()))
						.setValue(positions.get(i / paths.size()), values.get(i));
			}
		}
		for (MetricDirectoryEntry entry : files.values()) {
			computeRatios(entry, sources);
		}
		return files;
	}

	/**
	 * Sets the value of each metric that is the quotient of two metrics (named by their IDs, which are the partitions
	 * of their sources) if both have a number.
	 */
	private static void computeRatios(MetricDirectoryEntry entry, List<IMetricSource> sources) {
		for (int position = 0; position < sources.size(); position++) {
			if (!(sources.get(position) instanceof DivisionMetricSource)) {
				continue;
			}
			DivisionMetricSource division = (DivisionMetricSource) sources.get(position);
			// Operands are looked up among the index sources only, so a ratio cannot use another
			// ratio as an operand.
			Object numerator = getValue(entry, sources, division.getNumeratorId());
			Object denominator = getValue(entry, sources, division.getDenominatorId());
			// If an operand is missing or not a number, the position keeps its previous value.
			if (numerator instanceof Number && denominator instanceof Number) {
				entry.setValue(position, division.divide(((Number) numerator).doubleValue(),
						((Number) denominator).doubleValue()));
			}
		}
	}

	/** Returns the value of the metric with the given ID (the partition of its source) or null if there is none. */
	private static Object getValue(MetricDirectoryEntry entry, List<IMetricSource> sources, String metricId) {
		// indexOf finds the first source equal to a new IndexMetricSource, and that equality
		// compares only partitions.
		int position = sources.indexOf(new IndexMetricSource(metricId));
		if (position < 0) {
			return null;
		}
		return entry.getValueWithoutNullAssert(position);
	}

	/**
	 * Adds the public metrics of the entry of the path to the entries to store, or the path to those to remove if
	 * there is no entry.
	 */
	private static void addOrRemove(String path, MetricDirectoryEntry entry, MetricDirectorySchema schema,
			PairList<String, MetricDirectoryEntry> entries, List<String> removedPaths) {
		if (entry == null) {
			removedPaths.add(path);
			return;
		}
		List<Object> publicValues = new ArrayList<>();
		for (int position = 0; position < schema.size(); position++) {
			// Hidden metrics are left out, so the stored array is shorter than the full schema
			// when any metric is hidden.
			if (!schema.getEntry(position).getProperties().contains(EMetricProperty.HIDDEN)) {
				publicValues.add(entry.getValueWithoutNullAssert(position));
			}
		}
		entries.add(path, new MetricDirectoryEntry(path, publicValues.toArray()));
	}
}
