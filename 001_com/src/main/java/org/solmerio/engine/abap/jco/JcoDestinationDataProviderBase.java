package org.solmerio.engine.abap.jco;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;

/**
 * Base class of providers of the properties of JCo destinations. Subclasses set the properties
 * per destination; JCo is informed about each change, so it does not keep outdated connections.
 */
public abstract class JcoDestinationDataProviderBase implements DestinationDataProvider {

	/** The properties by destination name. */
	private final Map<String, Properties> propertiesByDestination = new HashMap<>();

	/** The listener of JCo that is told about changes (may be {@code null}). */
	private DestinationDataEventListener eventListener;

	/** Sets a property of the destination; a {@code null} value removes the property. */
	protected synchronized void setProperty(String destinationName, String key, String value) {
		if (value == null) {
			removeProperty(destinationName, key);
			return;
		}
		Properties properties = propertiesByDestination.computeIfAbsent(destinationName, name -> new Properties());
		Object previous = properties.setProperty(key, value);
		// setProperty returns the previous value, so JCo is only told about real changes,
		// including the first setting (previous is null), and is not made to drop connections for
		// an unchanged value.
		if (!value.equals(previous)) {
			fireUpdated(destinationName);
		}
	}

	/** Removes a property of the destination. */
	protected synchronized void removeProperty(String destinationName, String key) {
		Properties properties = propertiesByDestination.get(destinationName);
		// Removing a key that is absent, or from an unknown destination, notifies nobody.
		if (properties != null && properties.remove(key) != null) {
			fireUpdated(destinationName);
		}
	}

	/** Tells JCo that the properties of the destination changed. */
	private void fireUpdated(String destinationName) {
		// The listener is null until JCo registers one.
		if (eventListener != null) {
			eventListener.updated(destinationName);
		}
	}

	@Override
	public synchronized Properties getDestinationProperties(String destinationName) {
		Properties properties = propertiesByDestination.get(destinationName);
		if (properties == null) {
			return null;
		}
		// A copy is returned so that later calls to setProperty do not change the properties JCo
		// already holds, and JCo cannot change the stored ones.
		return (Properties) properties.clone();
	}

	@Override
	public boolean supportsEvents() {
		// Returning true makes JCo register the listener that fireUpdated relies on.
		return true;
	}

	@Override
	public synchronized void setDestinationDataEventListener(DestinationDataEventListener listener) {
		this.eventListener = listener;
	}
}
