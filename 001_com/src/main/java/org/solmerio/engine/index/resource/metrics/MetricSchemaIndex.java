package org.solmerio.engine.index.resource.metrics;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Stores the metric schema of a project (see {@link MetricDirectorySchema}) and the sources of the metrics, in
 * schema order. A project may have several such indexes under different names.
 */
@Index(name = MetricSchemaIndex.INDEX_NAME)
public class MetricSchemaIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "metric-schema";

	/** Key of the schema. */
	private static final String SCHEMA_KEY = "schema";

	/** Key of the metric sources. */
	private static final String SOURCES_KEY = "sources";

	/** Constructor. */
	public MetricSchemaIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the schema (an empty one if none was stored). If only public metrics are requested, the hidden
	 * metrics are left out.
	 */
	public MetricDirectorySchema getSchema(boolean onlyPublic) throws StorageException {
		// A missing schema gives an empty schema, not null.
		MetricDirectorySchema schema = StorageUtils.deserialize(store.getWithString(SCHEMA_KEY));
		if (schema == null) {
			schema = new MetricDirectorySchema();
		}
		if (!onlyPublic) {
			return schema;
		}
		// The filtered schema shifts positions. An index into it does not match the metric sources
		// or the full schema.
		MetricDirectorySchema publicSchema = new MetricDirectorySchema();
		for (MetricDirectorySchemaEntry entry : schema.getEntries()) {
			if (!entry.getProperties().contains(EMetricProperty.HIDDEN)) {
				publicSchema.addEntry(entry);
			}
		}
		return publicSchema;
	}

	/** Returns the schema without the hidden metrics. */
	public MetricDirectorySchema getPublicSchema() throws StorageException {
		return getSchema(true);
	}

	/** Stores the schema. */
	public void setSchema(MetricDirectorySchema schema) throws StorageException {
		// Schema and sources are written by separate calls under separate keys. Callers must keep
		// them the same length and order.
		store.putWithString(SCHEMA_KEY, StorageUtils.serialize(schema));
	}

	/** Returns (a modifiable copy of) the metric sources in schema order. */
	public List<IMetricSource> getMetricSources() throws StorageException {
		// A missing list gives an empty list. The result is a new ArrayList, so changing it does
		// not affect what is stored.
		List<IMetricSource> sources = StorageUtils.deserialize(store.getWithString(SOURCES_KEY));
		if (sources == null) {
			return new ArrayList<>();
		}
		return new ArrayList<>(sources);
	}

	/** Stores the metric sources. */
	public void setMetricSources(List<IMetricSource> sources) throws StorageException {
		// The sources are copied into an ArrayList before serializing, so what is stored and read
		// back is always an ArrayList.
		store.putWithString(SOURCES_KEY, StorageUtils.serialize(new ArrayList<>(sources)));
	}
}
