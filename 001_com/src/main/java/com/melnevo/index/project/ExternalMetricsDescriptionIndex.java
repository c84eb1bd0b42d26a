package com.melnevo.index.project;

import java.util.List;

import org.solmerio.engine.index.repository.ResultListCallback;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.lib.commons.collections.PairList;

/** Stores available metrics for external tools. */
@Index(name = ExternalMetricsDescriptionIndex.INDEX_NAME, options = {
		EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class ExternalMetricsDescriptionIndex extends IndexBase implements
		IGlobalIndex {

	/** Index name. */
	public static final String INDEX_NAME = "external-metrics";

	/** Constructor. */
	public ExternalMetricsDescriptionIndex(IStore store) {
		super(store);
	}

	/** Returns a list of all metric descriptors from the index. */
	public List<MetricSchemaChangeEntry> getAllMetrics()
			throws StorageException {
		ResultListCallback<MetricSchemaChangeEntry> callback = new ResultListCallback<>();
		// Keys carry no prefix and every entry in this store is a metric, so this scan returns all
		// stored metrics.
		store.scan(new byte[0], callback);
		return callback.getResultOrThrowException();
	}

	/** Returns the metric with the given name */
	public MetricSchemaChangeEntry getMetric(String metricName)
			throws StorageException {
		return StorageUtils.deserialize(store.getWithString(metricName));
	}

	/** Puts the provided {@link MetricSchemaChangeEntry}s into the index. */
	public void putMetrics(List<MetricSchemaChangeEntry> metrics)
			throws StorageException {
		PairList<String, byte[]> keysValues = new PairList<>();
		for (MetricSchemaChangeEntry metric : metrics) {
			// Entries are keyed by metric id, so getMetric and removeMetric find an entry only
			// when passed that same id.
			keysValues.add(metric.getMetricId(), StorageUtils.serialize(metric));
		}
		store.putWithStrings(keysValues);
	}

	/**
	 * Removes the {@link MetricSchemaChangeEntry} with the given metric name
	 * from the index.
	 */
	public void removeMetric(String metricName) throws StorageException {
		store.removeWithString(metricName);
	}
}
