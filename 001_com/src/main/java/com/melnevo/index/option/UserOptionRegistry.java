package com.melnevo.index.option;

import org.solmerio.engine.index.option.OptionRegistryBase;

/**
 * Singleton class for option registry for user data.
 */
public class UserOptionRegistry extends OptionRegistryBase {

	/** Singleton instance. */
	private static UserOptionRegistry instance;

	/** Get singleton instance. */
	public synchronized static UserOptionRegistry getInstance() {
		// The method is synchronized, so concurrent first calls still create only one instance.
		if (instance == null) {
			instance = new UserOptionRegistry();
		}
		return instance;
	}

}
