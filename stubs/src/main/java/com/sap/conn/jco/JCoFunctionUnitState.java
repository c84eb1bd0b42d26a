// Replaces part of SAP JCo (com.sap.conn.jco), which no public registry serves:
// the state of a background RFC unit on the server.
package com.sap.conn.jco;

/**
 * State of a background RFC unit.
 */
public enum JCoFunctionUnitState {
	/** the server knows no such unit (never sent, or executed and removed). */
	NOT_FOUND,
	/** the unit was handed over and waits in its queue. */
	COMMITTED,
	/** the sender confirmed the unit. */
	CONFIRMED,
	/** the unit's functions are running. */
	IN_PROCESS,
	/** a function of the unit failed; its work was rolled back. */
	ROLLED_BACK
}
