package com.melnevo.index.repository.sap.abapsystem;

/**
 * Trigger class matching synchronization mode "incremental".
 */
public class AbapIncrementalSynchronizeTrigger extends AbapSynchronizeTriggerBase {

	/**
	 * Selects an incremental export, so a run fetches only the changes since the last export.
	 */
	@Override
	protected EUpdateMode getTriggerMode() {
		return EUpdateMode.INCREMENT;
	}
}
