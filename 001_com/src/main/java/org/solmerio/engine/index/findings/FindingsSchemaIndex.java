package org.solmerio.engine.index.findings;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Stores the {@link FindingsSchema} of a project. */
@Index(name = FindingsSchemaIndex.INDEX_NAME)
public class FindingsSchemaIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "findings-schema";

	/** The key of the schema. */
	private static final String SCHEMA_KEY = "schema";

	/** Constructor. */
	public FindingsSchemaIndex(IStore store) {
		super(store);
	}

	/** Returns the schema (an empty one if none was stored). */
	public FindingsSchema getFindingsSchema() throws StorageException {
		// Without a stored schema, an empty one is returned. Callers never get null.
		FindingsSchema schema = StorageUtils.deserialize(store.getWithString(SCHEMA_KEY));
		if (schema == null) {
			return new FindingsSchema();
		}
		return schema;
	}

	/** Stores the schema. */
	public void setFindingsSchema(FindingsSchema schema) throws StorageException {
		// The whole schema lives under one key, so each call replaces the previous schema.
		store.putWithString(SCHEMA_KEY, StorageUtils.serialize(schema));
	}
}
