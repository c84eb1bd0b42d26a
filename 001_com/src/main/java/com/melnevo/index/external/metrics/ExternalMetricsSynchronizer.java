/*
 * Fills in default values for externally provided metrics whenever files are added, changed or
 * deleted. process maps each index-backed metric partition whose id appears among the globally
 * described external metrics to its schema default value. It removes deleted paths from those
 * partitions, then passes the changed paths to updateMetrics, which writes the default only where
 * nothing is stored yet.
 */
package com.melnevo.index.external.metrics;

import com.melnevo.index.project.ExternalMetricsDescriptionIndex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.resource.metrics.IMetricSource;
import org.solmerio.engine.index.resource.metrics.IndexMetricSource;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * A synchronizer that makes sure the values for external metrics are updated correctly.
 */
@ASolmeRioProcessor(description = "A synchronizer that makes sure the values for external metrics are updated correctly.")
public class ExternalMetricsSynchronizer extends ContentIndexInputProcessorBase<Void> {

	@ASolmeRioFieldParameter(parameter = "metrics", attribute = "rw-index")
	public MetricsIndex metricsIndex;

	/**
	 * Index containing the complete metric schema
	 */
	@ASolmeRioFieldParameter(parameter = "metric-schema", attribute = "r-index")
	public MetricSchemaIndex metricSchemaIndex;

	/**
	 * Index containing the globally available external metrics.
	 **/
	@ASolmeRioFieldParameter(parameter = "external-metrics", attribute = "r-global")
	public ExternalMetricsDescriptionIndex externalMetricsIndex;

	@Override
	public Void process() throws SolmeRioException {
		// Ids of all globally described external metrics; a set, so the partition filter below is
		// one lookup per source.
		Set<String> globallyAvailableExternalMetricIds =
				new HashSet<>(CollectionUtils.map(externalMetricsIndex.getAllMetrics(), MetricSchemaChangeEntry::getMetricId));

		UnmodifiableList<MetricDirectorySchemaEntry> entries = metricSchemaIndex.getSchema(false)
				.getEntries();
		List<IMetricSource> sources = metricSchemaIndex.getMetricSources();
		// Only index-backed sources carry a metric partition, so every other source type is
		// dropped here.
		List<IndexMetricSource> indexMetricSources = CollectionUtils.filterAndMap(sources, source -> source instanceof IndexMetricSource, source -> (IndexMetricSource) source);
		// The default is looked up with sources.indexOf(source), which relies on the schema
		// entries lining up by position with getMetricSources. Two sources sharing a partition
		// make Collectors.toMap throw IllegalStateException.
		Map<String, Serializable> partitionToDefaultMapping =
				indexMetricSources.stream()
						.filter(source -> globallyAvailableExternalMetricIds.contains(source.getMetricPartition()))
						.collect(Collectors.toMap(source -> source.getMetricPartition(),
								source -> (Serializable) entries.get(sources.indexOf(source)).getValueType().getDefaultValue()));

		// Deletions are limited to the external partitions, so other metrics stay untouched.
		metricsIndex.removeEntries(contentDelta.getDeletedKeysAsStrings(), partitionToDefaultMapping.keySet());
		List<String> changedFiles = contentDelta.getAddedOrChangedKeysAsStrings();
		PairList<String, String> partitionAndPaths =
				MetricsIndex.buildPartitionAndPathList(new ArrayList<>(partitionToDefaultMapping.keySet()), changedFiles);

		updateMetrics(partitionToDefaultMapping, partitionAndPaths);
		// The processor type is Void, so there is no result to return.
		return null;
	}

	/**
	 * Sets the partition's default value for all given partition/path pairs that have no stored value yet.
	 */
	private void updateMetrics(Map<String, Serializable> partitionToDefaultMapping,
			PairList<String, String> partitionAndPaths) throws StorageException {
		// The loop relies on values[i] belonging to the i-th partition/path pair.
		List<Object> values = metricsIndex.getValues(partitionAndPaths);
		Map<String, PairList<String, Serializable>> correctedValues = new HashMap<>();
		for (int i = 0; i < values.size(); i++) {
			Object value = values.get(i);
			// Null means no stored value; an existing value is kept even if it differs from the
			// default.
			if (value == null) {
				// This is a value for a new key that needs to be set with a default value
				String partitionName = partitionAndPaths.getFirst(i);
				// Pairs are grouped by partition so setValues runs once per partition. For
				// example, if (A,y) and (B,x) are missing, this gives setValues([y→defaultA], A)
				// and setValues([x→defaultB], B).
				PairList<String, Serializable> newValues =
						correctedValues.computeIfAbsent(partitionName, x -> new PairList<>());
				newValues.add(partitionAndPaths.getSecond(i), partitionToDefaultMapping.get(partitionName));
			}
		}
		for (String partition : correctedValues.keySet()) {
			metricsIndex.setValues(correctedValues.get(partition), partition);
		}
	}

}
