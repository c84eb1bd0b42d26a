/*
 * Calls the /CQSE/RESTART_SCOV function module, which takes no import parameters, and returns its
 * success flag and status message as a ScovRestartResponse.
 */
package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

import org.solmerio.engine.index.shared.RepositoryException;

public class AbapScovRestarter extends AbapRfcFunctionExecuterBase {

	private static final String RESTART_SUCCESS = "E_RESTART_SUCCESS";
	private static final String STATUS_MESSAGE = "E_STATUS_MESSAGE";

	public AbapScovRestarter(String connectionName, AbapSystemDescription abapSystemDescription,
			GlobalSapSystemConnectionOption globalSapOption) {
		super(connectionName, "/CQSE/RESTART_SCOV", abapSystemDescription, globalSapOption);
	}

	@Override
	protected void setImportParameters() {
		// No import parameters
	}

	public ScovRestartResponse restartScov() throws RepositoryException {
		// The export parameters can be read only after the function has run.
		executeRfcFunction();
		boolean success = getBooleanExportParameter(RESTART_SUCCESS);
		String statusMessage = getStringExportParameter(STATUS_MESSAGE);
		return new ScovRestartResponse(success, statusMessage);
	}

	public static class ScovRestartResponse {
		public final boolean restartSuccess;
		public final String statusMessage;

		public ScovRestartResponse(boolean restartSuccess, String statusMessage) {
			this.restartSuccess = restartSuccess;
			this.statusMessage = statusMessage;
		}

	}
}
