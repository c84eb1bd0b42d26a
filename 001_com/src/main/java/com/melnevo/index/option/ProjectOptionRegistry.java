package com.melnevo.index.option;

import org.solmerio.engine.index.option.OptionRegistryBase;

/**
 * Singleton class for option registry for project data.
 */
public class ProjectOptionRegistry extends OptionRegistryBase {

	/** Singleton instance. */
	private static ProjectOptionRegistry instance;

	/** Get singleton instance. */
	public synchronized static ProjectOptionRegistry getInstance() {
		// The method is synchronized, so concurrent first calls still create only one instance.
		if (instance == null) {
			instance = new ProjectOptionRegistry();
		}
		return instance;
	}

}
