// Replaces part of SAP JCo (com.sap.conn.jco), which no public registry serves:
// where the application registers its destination data provider.
package com.sap.conn.jco.ext;

import com.sap.conn.jco.JCoDestinationManager;

/**
 * Holds the one destination data provider of the JVM.
 */
public final class Environment {

	private static DestinationDataProvider destinationDataProvider;

	private Environment() {
	}

	/**
	 * Registers the provider; a provider supporting events is given the listener that drops
	 * cached destinations.
	 *
	 * @throws IllegalStateException
	 *             when a provider is already registered
	 */
	public static synchronized void registerDestinationDataProvider(DestinationDataProvider provider) {
		if (destinationDataProvider != null) {
			throw new IllegalStateException("DestinationDataProvider already registered [" + destinationDataProvider.getClass().getName() + "]");
		}
		destinationDataProvider = provider;
		if (provider.supportsEvents()) {
			provider.setDestinationDataEventListener(JCoDestinationManager.getDestinationDataEventListener());
		}
	}

	public static synchronized boolean isDestinationDataProviderRegistered() {
		return destinationDataProvider != null;
	}

	/**
	 * @return the registered provider, or null
	 */
	public static synchronized DestinationDataProvider getDestinationDataProvider() {
		return destinationDataProvider;
	}
}
