package org.solmerio.engine.service.core;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.logging.ILogger;

/** What a running service call knows about its context: user, project, storage and logger. */
public interface ISolmeRioServiceInfo {

	/** Returns the user the service runs for. */
	User getUser();

	/** Returns the id of the project of the service call, or {@code null} for global services. */
	String getProjectId();

	/** Returns the index layer. */
	IndexLayer getIndexLayer();

	/** Returns the global storage system. */
	SchemaAwareStorageSystem getGlobalStorageSystem();

	/** Returns the storage system of the project of the service call. */
	SchemaAwareStorageSystem getProjectStorageSystem();

	/** Returns the logger of the service. */
	ILogger getLogger();
}
