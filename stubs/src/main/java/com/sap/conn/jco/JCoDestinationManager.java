// Replaces part of SAP JCo (com.sap.conn.jco), which no public registry serves:
// gives destinations by name from the registered destination data provider.
package com.sap.conn.jco;

import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Gives destinations by name; a destination is cached until its provider reports a change.
 */
public final class JCoDestinationManager {

	private static final Map<String, JCoDestination> DESTINATIONS = new HashMap<>();

	private static final DestinationDataEventListener LISTENER = new DestinationDataEventListener() {
		@Override
		public void updated(String destinationName) {
			forget(destinationName);
		}

		@Override
		public void deleted(String destinationName) {
			forget(destinationName);
		}
	};

	private JCoDestinationManager() {
	}

	/**
	 * @throws JCoException
	 *             when no provider is registered or it knows no such destination
	 */
	public static JCoDestination getDestination(String destinationName) throws JCoException {
		synchronized (DESTINATIONS) {
			JCoDestination destination = DESTINATIONS.get(destinationName);
			if (destination == null) {
				final DestinationDataProvider provider = Environment.getDestinationDataProvider();
				if (provider == null) {
					throw new JCoException(JCoException.JCO_ERROR_CONFIGURATION, "NO_PROVIDER", "No DestinationDataProvider is registered");
				}
				final Properties properties = provider.getDestinationProperties(destinationName);
				if (properties == null) {
					throw new JCoException(JCoException.JCO_ERROR_CONFIGURATION, "UNKNOWN_DESTINATION", "Destination " + destinationName + " does not exist");
				}
				destination = new JCoDestination(destinationName, properties);
				DESTINATIONS.put(destinationName, destination);
			}
			return destination;
		}
	}

	/**
	 * @return the listener that drops cached destinations, for providers supporting events
	 */
	public static DestinationDataEventListener getDestinationDataEventListener() {
		return LISTENER;
	}

	private static void forget(String destinationName) {
		synchronized (DESTINATIONS) {
			DESTINATIONS.remove(destinationName);
		}
	}
}
