// Replaces part of SAP JCo (com.sap.conn.jco), which no public registry serves:
// a function module call: its parameters, executed on a destination.
package com.sap.conn.jco;

/**
 * A call of a function module, created from the destination's repository.
 */
public class JCoFunction {

	private final String name;
	private final JCoParameterList importParameterList;
	private final JCoParameterList exportParameterList;

	public JCoFunction(String name, JCoParameterList importParameterList, JCoParameterList exportParameterList) {
		this.name = name;
		this.importParameterList = importParameterList;
		this.exportParameterList = exportParameterList;
	}

	public String getName() {
		return name;
	}

	public JCoParameterList getImportParameterList() {
		return importParameterList;
	}

	public JCoParameterList getExportParameterList() {
		return exportParameterList;
	}

	/**
	 * Calls the function on the destination's server with the import parameters and fills the
	 * export parameters from its answer.
	 */
	public void execute(JCoDestination destination) throws JCoException {
		destination.execute(this);
	}
}
