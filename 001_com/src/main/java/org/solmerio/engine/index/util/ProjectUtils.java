package org.solmerio.engine.index.util;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** Utilities for projects. */
public class ProjectUtils {

	/** Returns the alias (readable name) of the project with the given ID; the ID if the project is unknown. */
	public static String resolveProjectAlias(String projectId, ProjectIndex projectIndex) throws StorageException {
		ProjectInfo project = projectIndex.getProjectWithoutAliasResolution(projectId);
		// A project that is not found and a project without a name both fall back to the ID.
		if (project == null || project.getName() == null) {
			return projectId;
		}
		return project.getName();
	}

	/** Returns the alias (readable name) of the project with the given ID; the ID if the project is unknown. */
	public static String resolveProjectAlias(String projectId, SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		// Opens the global project index on every call.
		return resolveProjectAlias(projectId, globalStorageSystem.openGlobalIndex(ProjectIndex.class, null));
	}
}
