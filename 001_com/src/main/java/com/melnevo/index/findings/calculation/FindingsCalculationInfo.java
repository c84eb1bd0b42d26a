package com.melnevo.index.findings.calculation;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;

/**
 * Service shares information needed to calculate tracked findings.
 */
public class FindingsCalculationInfo {

	/** #getProjectName(). */
	private final String projectName;

	/** The index layer of this project. */
	private final IndexLayer indexLayer;

	/**
	 * {@link SchemaAwareStorageSystem} of current project.
	 */
	private final SchemaAwareStorageSystem projectStorageSystem;

	/**
	 * Ctor
	 */
	public FindingsCalculationInfo(ISolmeRioServiceInfo serviceInfo) {
		// The service's project id is what serves as the project name.
		this(serviceInfo.getProjectId(), serviceInfo.getProjectStorageSystem(), serviceInfo.getIndexLayer());
	}

	/**
	 * Ctor
	 */
	public FindingsCalculationInfo(String projectName, SchemaAwareStorageSystem projectStorageSystem,
			IndexLayer indexLayer) {
		// All three references are fixed at construction and exposed only through getters.
		this.projectName = projectName;
		this.projectStorageSystem = projectStorageSystem;
		this.indexLayer = indexLayer;
	}

	/** Returns project name. */
	public String getProjectName() {
		return projectName;
	}

	/** Returns the underlying index layer */
	public IndexLayer getIndexLayer() {
		return indexLayer;
	}

	/** Returns project storage system. */
	public SchemaAwareStorageSystem getProjectStorageSystem() {
		return projectStorageSystem;
	}

}
