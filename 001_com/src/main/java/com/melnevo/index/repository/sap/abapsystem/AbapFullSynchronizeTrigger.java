package com.melnevo.index.repository.sap.abapsystem;

/** Trigger class matching synchronization mode "full". */
public class AbapFullSynchronizeTrigger extends AbapSynchronizeTriggerBase {

	/**
	 * Selects a full export, so every run fetches and applies the complete ABAP source of the
	 * system.
	 */
	@Override
	protected EUpdateMode getTriggerMode() {
		return EUpdateMode.FULL;
	}
}
