/*
 * Fetches the result of an asynchronous export job by calling /CQSE/GET_ASYNC_TS_EXP_RESULT with
 * the job's unit id, and reports the job's state. The caller checks getJobState, then calls
 * execute, and reads getZipContent only when execute returned true, because the zip comes from the
 * function that execute ran. For jobs that are not bgRFC jobs, no state is asked of SAP.
 */
package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunctionUnitState;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.abap.jco.JcoUtils;
import org.solmerio.engine.index.shared.RepositoryException;

public class AsynchronousAbapExportFetcher extends AbapRfcFunctionExecuterBase {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String IMPORT_PARAMETER_BGRFC_UNIT_ID = "I_BGRFC_UNIT_ID";

	private static final String EXPORT_PARAMETER_ZIP_CONTENT = "E_ZIP_CONTENT";
	private static final String EXPORT_PARAMETER_HAS_RESULT = "E_HAS_RESULT";
	private String jobUnitId;
	private boolean isBgRfcJob;

	public AsynchronousAbapExportFetcher(String connectionName, AbapSystemDescription abapSystemDescription,
			GlobalSapSystemConnectionOption globalSapOption, String unitId, boolean isBgRfcJob) {
		super(connectionName, "/CQSE/GET_ASYNC_TS_EXP_RESULT", abapSystemDescription, globalSapOption);
		this.jobUnitId = unitId;
		this.isBgRfcJob = isBgRfcJob;
	}

	@Override
	protected void setImportParameters() {
		setImportParameter(IMPORT_PARAMETER_BGRFC_UNIT_ID, jobUnitId);
	}

	public boolean execute() throws RepositoryException {
		executeRfcFunction();
		return getBooleanExportParameter(EXPORT_PARAMETER_HAS_RESULT);
	}

	public byte[] getZipContent() {
		return getByteArrayExportParameter(EXPORT_PARAMETER_ZIP_CONTENT);
	}

	public EScheduledJobState getJobState() throws RepositoryException {
		// For a batch job this answer comes without contacting SAP, so the trigger goes straight
		// to fetching the result.
		if (!isBgRfcJob) {
			return EScheduledJobState.BATCH_NO_STATE_AVAILABLE;
		}
		try {
			// The bgRFC unit state is read through the same destination setup and mapped to
			// EScheduledJobState.
			JCoFunctionUnitState jcoState = JcoUtils.getBackgroundRfcStateForUnitId(getDestination(), jobUnitId);
			LOGGER.debug(() -> "Got JCoFunctionUnitState " + jcoState + " for unit " + jobUnitId + " and connection "
					+ connectionName + ".");
			return EScheduledJobState.convertJcoState(jcoState);
		} catch (JCoException e) {
			throw new RepositoryException("Unable to read bgRFC unit state for " + jobUnitId, e);
		}
	}

}
