package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.EUpdateMode;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

import org.solmerio.engine.index.shared.RepositoryException;

/**
 * {@link AbapRfcFunctionExecuterBase} that executes the /CQSE/SCHEDULE_ASYNC_TS_EXPORT rfc function as a bgRFC unit
 * in the inbound queue of the system description.
 */
public class AsynchrounousBgRfcExportScheduler extends AbapExportRfcFunctionExecutorBase {

	/**
	 * Constructor.
	 */
	public AsynchrounousBgRfcExportScheduler(String configurationId,
			AbapSystemDescription abapSystemDescription, GlobalSapSystemConnectionOption globalSapOption,
			String exportHistoryId) {
		// The scheduled export always runs in full update mode, unlike the synchronous retriever,
		// which takes the mode from the caller.
		super(configurationId, "/CQSE/SCHEDULE_ASYNC_TS_EXPORT", abapSystemDescription, globalSapOption, exportHistoryId, EUpdateMode.FULL);
	}

	/**
	 * Queues the export job and returns the result of the background RFC call.
	 * 
	 * @throws RepositoryException
	 *             if the function cannot be executed.
	 */
	public String queueExportJob() throws RepositoryException {
		// The unit is placed in the inbound queue named by the system description, so units for
		// the same queue are processed in order on the ABAP side.
		return executeBackgroundRfcFunctiond(abapSystemDescription.bgRfcInboundQueue);
	}
}
