package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.sap.conn.jco.JCoFunctionUnitState;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * State of a scheduled export job.
 */
public enum EScheduledJobState {
	/**
	 * The job is either waiting or currently in progress.
	 */
	BGRFC_PENDING,

	/** The job is not known to the system. */
	BGRFC_NOT_FOUND,

	/** The job has been rolled back. */
	BGRFC_ABORTED,

	/** No bgRFC state is available for a job that uses batch export. */
	BATCH_NO_STATE_AVAILABLE;

	public static EScheduledJobState convertJcoState(JCoFunctionUnitState jcoState) {
		// A null state throws NullPointerException from the switch.
		switch (jcoState) {
		case NOT_FOUND:
			return BGRFC_NOT_FOUND;
		// Confirmed, committed and in-process units are all reported as pending, since none of
		// them has finished from the exporter's point of view.
		case CONFIRMED:
		case COMMITTED:
		case IN_PROCESS:
			return BGRFC_PENDING;
		case ROLLED_BACK:
			return BGRFC_ABORTED;
		}

		// Reached only for JCo states not listed above; after the failing assertion the null
		// return is not reached.
		CCSMAssert.fail("Unknown JcoFunctionUnitState: " + jcoState);
		return null;
	}
}
