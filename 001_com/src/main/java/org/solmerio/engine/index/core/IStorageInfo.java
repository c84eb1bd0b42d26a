package org.solmerio.engine.index.core;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;

/** Gives access to the storage of a project and the global storage. */
public interface IStorageInfo {

	/** Returns the ID of the project. */
	String getProjectId();

	/** Returns the storage system of the project. */
	SchemaAwareStorageSystem getProjectStorageSystem();

	/** Returns the global storage system. */
	SchemaAwareStorageSystem getGlobalStorageSystem();
}
