// Replaces part of SAP JCo (com.sap.conn.jco), which no public registry serves:
// the function metadata of a destination's server.
package com.sap.conn.jco;

/**
 * Reads the interfaces of function modules from the destination's server.
 */
public class JCoRepository {

	private final JCoDestination destination;

	JCoRepository(JCoDestination destination) {
		this.destination = destination;
	}

	/**
	 * @return a new call of the function, or null when the server has no such function
	 */
	public JCoFunction getFunction(String functionName) throws JCoException {
		return destination.readFunction(functionName);
	}
}
