// Replaces part of SAP JCo (com.sap.conn.jco), which no public registry serves:
// the identifier of a background RFC unit.
package com.sap.conn.jco;

/**
 * Identifier of a background RFC unit: a 32-digit hexadecimal id and the unit type.
 */
public class JCoUnitIdentifier {

	/** unit types. */
	public enum Type {
		/** transactional unit. */
		TYPE_T,
		/** queued unit. */
		TYPE_Q
	}

	private final String id;
	private final Type type;

	public JCoUnitIdentifier(String id, Type type) {
		this.id = id;
		this.type = type;
	}

	public String getID() {
		return id;
	}

	public Type getType() {
		return type;
	}
}
