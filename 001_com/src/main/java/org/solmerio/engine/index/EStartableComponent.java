package org.solmerio.engine.index;

/**
 * The components a node of the instance can run. Which ones a node runs is given by the system
 * property {@value #COMPONENTS_PROPERTY} (comma-separated names); without it a node runs all.
 */
public enum EStartableComponent {

	/** The workers that run triggers. */
	WORKER,

	/** The scheduler that plans the jobs. */
	SCHEDULER,

	/** The server of the services (REST API and UI). */
	SERVICE_SERVER;

	/** System property listing the components of the node. */
	public static final String COMPONENTS_PROPERTY = "startable.components";

	/** System property that is "true" if the instance runs as several nodes (cloud mode). */
	public static final String CLOUD_MODE_PROPERTY = "cloud.mode";

	/** Returns whether this node runs the component. */
	public boolean isEnabled() {
		String components = System.getProperty(COMPONENTS_PROPERTY);
		// An unset or blank property means the node runs every component.
		if (components == null || components.trim().isEmpty()) {
			return true;
		}
		// Names are trimmed and matched ignoring case, e.g. " worker, Scheduler" enables WORKER
		// and SCHEDULER. Unknown names are ignored.
		for (String component : components.split(",")) {
			if (component.trim().equalsIgnoreCase(name())) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the instance runs as several nodes. */
	public static boolean isCloudMode() {
		// True only if the property is "true" ignoring case; unset means a single node.
		return Boolean.getBoolean(CLOUD_MODE_PROPERTY);
	}
}
