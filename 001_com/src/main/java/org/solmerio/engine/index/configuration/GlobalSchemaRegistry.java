package org.solmerio.engine.index.configuration;

import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;

/** Registry of the global indexes; its schema is saved in the global storage system. */
public class GlobalSchemaRegistry {

	/** The single instance. */
	private static final GlobalSchemaRegistry INSTANCE = new GlobalSchemaRegistry();

	/** The schema of the registered global indexes. */
	private final IndexSchema schema = new IndexSchema();

	/** Returns the single instance. */
	public static GlobalSchemaRegistry getInstance() {
		// The instance is created once, when the class is loaded, so every caller adds to and
		// reads the same schema.
		return INSTANCE;
	}

	/** Registers the global index classes under the names of their annotations. */
	public void registerGlobalIndices(List<Class<? extends IGlobalIndex>> indexClasses) {
		for (Class<? extends IGlobalIndex> indexClass : indexClasses) {
			// One entry is added per class, in list order. An empty list leaves the schema
			// unchanged.
			schema.addEntry(new SchemaEntry(indexClass));
		}
	}

	/** Returns the schema of the registered global indexes. */
	public IndexSchema getSchema() {
		// Returns the shared schema itself, not a copy, so later registrations show up for every
		// holder.
		return schema;
	}
}
