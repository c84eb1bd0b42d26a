// Replaces part of SAP JCo (com.sap.conn.jco), which no public registry serves:
// the factory of background RFC units and unit identifiers.
package com.sap.conn.jco;

import java.util.UUID;

/**
 * Creates background RFC units and their identifiers.
 */
public final class JCo {

	private JCo() {
	}

	public static JCoBackgroundUnitAttributes createBackgroundUnitAttributes() {
		return new JCoBackgroundUnitAttributes();
	}

	/**
	 * @return a new unit with a fresh transactional identifier; adding a queue makes it queued
	 */
	public static JCoFunctionUnit createFunctionUnit(JCoBackgroundUnitAttributes attributes) {
		final String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		return new JCoFunctionUnit(new JCoUnitIdentifier(id, JCoUnitIdentifier.Type.TYPE_T), attributes);
	}

	public static JCoUnitIdentifier createUnitIdentifier(String id, JCoUnitIdentifier.Type type) {
		return new JCoUnitIdentifier(id, type);
	}
}
