// Replaces part of SAP JCo (com.sap.conn.jco), which no public registry serves:
// a background RFC unit: functions sent together to a queue of the server.
package com.sap.conn.jco;

import java.util.ArrayList;
import java.util.List;

/**
 * A background RFC unit: functions handed over together and executed later by the server, in
 * order, in the unit's queue.
 */
public class JCoFunctionUnit {

	private JCoUnitIdentifier identifier;
	private final JCoBackgroundUnitAttributes attributes;
	private final List<JCoFunction> functions = new ArrayList<>();
	private final List<String> queueNames = new ArrayList<>();

	JCoFunctionUnit(JCoUnitIdentifier identifier, JCoBackgroundUnitAttributes attributes) {
		this.identifier = identifier;
		this.attributes = attributes;
	}

	public void addFunction(JCoFunction function) {
		functions.add(function);
	}

	/**
	 * Adds a queue; a unit with queues is a queued unit.
	 */
	public void addQueueName(String queueName) {
		queueNames.add(queueName);
		identifier = new JCoUnitIdentifier(identifier.getID(), JCoUnitIdentifier.Type.TYPE_Q);
	}

	public JCoUnitIdentifier getIdentifier() {
		return identifier;
	}

	public JCoBackgroundUnitAttributes getAttributes() {
		return attributes;
	}

	public List<JCoFunction> getFunctions() {
		return new ArrayList<>(functions);
	}

	public List<String> getQueueNames() {
		return new ArrayList<>(queueNames);
	}

	/**
	 * Hands the unit over to the destination's server, which executes it in the background.
	 */
	public void commit(JCoDestination destination) throws JCoException {
		if (functions.isEmpty()) {
			throw new JCoException(JCoException.JCO_ERROR_CONFIGURATION, "EMPTY_UNIT", "Unit " + identifier.getID() + " holds no function");
		}
		destination.commitUnit(this);
	}
}
