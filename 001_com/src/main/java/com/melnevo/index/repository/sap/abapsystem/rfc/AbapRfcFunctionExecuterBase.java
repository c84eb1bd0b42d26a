/*
 * Base for calling a named RFC function module in an SAP system through JCo, either synchronously
 * or as a queued background unit. getDestination registers the connection properties under
 * connectionName with JcoDestinationDataProvider and then resolves the destination. Both execute
 * methods look up the function, call the subclass's setImportParameters, and then run it. The
 * looked-up function is kept in a field that the setters and export getters use, so the setters
 * work only during an execute call and the getters only after one has run. Lookup and execution
 * errors surface as RepositoryException.
 */
package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionUnit;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.jco.JcoUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.RepositoryException;

public abstract class AbapRfcFunctionExecuterBase {

	protected final AbapSystemDescription abapSystemDescription;
	private final GlobalSapSystemConnectionOption globalSapOption;

	/**
	 * Null until an execute method runs; each call replaces it with a fresh lookup.
	 */
	private JCoFunction function;
	private final String functionName;
	protected final String connectionName;

	protected AbapRfcFunctionExecuterBase(String connectionName, String functionName,
			AbapSystemDescription abapSystemDescription, GlobalSapSystemConnectionOption globalSapOption) {
		this.connectionName = connectionName;
		this.functionName = functionName;
		this.abapSystemDescription = abapSystemDescription;
		this.globalSapOption = globalSapOption;
	}

	public JCoDestination getDestination() throws RepositoryException {
		// Properties are registered on every call, so the destination reflects the current system
		// description.
		JcoDestinationDataProvider.getInstance().setPropertiesFromSystemDescription(connectionName,
				abapSystemDescription, globalSapOption);

		try {
			return JcoUtils.getJcoDestination(connectionName);
		} catch (SolmeRioException e) {
			throw new RepositoryException("Could not access SAP JCo connection " + connectionName);
		}
	}

	public void executeRfcFunction() throws RepositoryException {
		JCoDestination destination = getDestination();

		try {
			function = JcoUtils.getJcoFunction(destination, functionName);
		} catch (SolmeRioException e) {
			throw new RepositoryException("Error when accessing RFC function", e);
		}
		// Must come after the lookup, since the setters write into the looked-up function's import
		// list.
		setImportParameters();
		try {
			function.execute(destination);
		} catch (JCoException e) {
			throw new RepositoryException("Error during executing ABAP function " + function.getName(), e);
		}
	}

	public String executeBackgroundRfcFunctiond(String queueName) throws RepositoryException {
		JCoDestination destination = getDestination();

		try {
			function = JcoUtils.getJcoFunction(destination, functionName);
		} catch (SolmeRioException e) {
			throw new RepositoryException("Error when accessing RFC function", e);
		}
		setImportParameters();
		try {
			// Builds a bgRFC unit holding this single function, assigned to the given queue.
			JCoFunctionUnit functionUnit = JCo.createFunctionUnit(JCo.createBackgroundUnitAttributes());
			functionUnit.addFunction(function);
			functionUnit.addQueueName(queueName);
			// The identifier is read before commit and returned, so the caller can refer to the
			// unit later, for example to query its state.
			String unitIdentifier = functionUnit.getIdentifier().getID();
			functionUnit.commit(destination);
			// The commit is confirmed with a queued-type identifier built from the same id.
			destination.confirmFunctionUnit(JCo.createUnitIdentifier(unitIdentifier, JCoUnitIdentifier.Type.TYPE_Q));
			return unitIdentifier;
		} catch (JCoException e) {
			throw new RepositoryException("Error during executing ABAP function " + function.getName(), e);
		}
	}

	public byte[] getByteArrayExportParameter(String parameterName) {
		return function.getExportParameterList().getByteArray(parameterName);
	}

	public boolean getBooleanExportParameter(String parameterName) {
		// The ABAP character flag is turned into a Java boolean by AbapUtils.toBoolean.
		return AbapUtils.toBoolean(function.getExportParameterList().getChar(parameterName));
	}

	public String getStringExportParameter(String parameterName) {
		return function.getExportParameterList().getString(parameterName);
	}

	public int getIntExportParameter(String parameterName) {
		return function.getExportParameterList().getInt(parameterName);
	}

	protected abstract void setImportParameters() throws RepositoryException;

	protected void setImportParameter(String name, String value) {
		function.getImportParameterList().setValue(name, value);
	}

	protected void setImportParameter(String name, byte[] value) {
		function.getImportParameterList().setValue(name, value);
	}

	protected void setImportParameter(String name, boolean value) {
		// The boolean is sent in ABAP form, as converted by AbapUtils.toAbapBool.
		function.getImportParameterList().setValue(name, AbapUtils.toAbapBool(value));
	}

	protected void setImportParameterIfAvailable(String name, boolean value) {
		if (hasImportParameter(name)) {
			setImportParameter(name, value);
		}
	}

	protected void setImportParameterIfAvailable(String name, String value) {
		if (hasImportParameter(name)) {
			setImportParameter(name, value);
		}
	}

	/**
	 * A linear, case-sensitive scan of the function's declared import parameters.
	 */
	private boolean hasImportParameter(String name) {
		for (JCoField parameter : function.getImportParameterList()) {
			if (parameter.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}
}
