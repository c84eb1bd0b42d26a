// Replaces part of SAP JCo (com.sap.conn.jco), which no public registry serves:
// told by a destination data provider when the properties of a destination change.
package com.sap.conn.jco.ext;

/**
 * Receives changes of destination properties, so that cached destinations are read again.
 */
public interface DestinationDataEventListener {

	/** The properties of the destination changed. */
	void updated(String destinationName);

	/** The destination was removed. */
	void deleted(String destinationName);
}
