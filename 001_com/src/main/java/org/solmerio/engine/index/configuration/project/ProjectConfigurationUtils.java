package org.solmerio.engine.index.configuration.project;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** Reads the stored configuration of projects. */
public class ProjectConfigurationUtils {

	/** Returns the configuration of the project; throws if the project has none. */
	public static ProjectConfiguration getProjectConfiguration(String projectId, IndexLayer indexLayer)
			throws StorageException {
		// Always passes required, so this never returns null and throws instead.
		return getProjectConfiguration(indexLayer.openProjectStorageSystem(projectId), true);
	}

	/**
	 * Returns the configuration stored in the project's storage system. If there is none, throws if
	 * it is required and returns {@code null} otherwise.
	 */
	public static ProjectConfiguration getProjectConfiguration(SchemaAwareStorageSystem projectStorageSystem,
			boolean required) throws StorageException {
		// The configuration is the single value of the meta index stored under its class, the same
		// slot storeProjectConfiguration writes.
		ProjectConfiguration configuration = projectStorageSystem.openProjectIndex(MetaIndex.class, null)
				.getValue(ProjectConfiguration.class);
		// Returns null only when the configuration is not required.
		if (configuration == null && required) {
			throw new StorageException("No project configuration stored.");
		}
		return configuration;
	}

	/** Returns the name of the analysis profile of the project. */
	public static String getAnalysisProfileNameForProject(String projectId, IndexLayer indexLayer)
			throws StorageException {
		// A missing configuration raises a StorageException here, not a null result.
		return getProjectConfiguration(projectId, indexLayer).getAnalysisProfileName();
	}

	/** Stores the configuration in the project's storage system. */
	public static void storeProjectConfiguration(SchemaAwareStorageSystem projectStorageSystem,
			ProjectConfiguration configuration) throws StorageException {
		// Overwrites any configuration stored before.
		projectStorageSystem.openProjectIndex(MetaIndex.class, null).setValue(configuration, ProjectConfiguration.class);
	}
}
