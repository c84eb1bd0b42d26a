// Replaces part of SAP JCo (com.sap.conn.jco), which no public registry serves:
// the attributes a background RFC unit is created with.
package com.sap.conn.jco;

/**
 * Attributes of a background RFC unit: the time it was created, kept by the server with the unit.
 */
public class JCoBackgroundUnitAttributes {

	private final long creationTime = System.currentTimeMillis();

	/**
	 * @return the creation time in epoch milliseconds
	 */
	public long getCreationTime() {
		return creationTime;
	}
}
