package org.solmerio.engine.index.core.trigger;

/**
 * Base class of triggers for maintenance of the whole instance (e.g. backups), which belong to no
 * project and run alone.
 */
public abstract class MaintenanceTriggerBase extends TriggerBase {

	@Override
	public ETriggerConcurrency getConcurrency() {
		// Maintenance triggers run alone and ahead of all waiting triggers.
		return ETriggerConcurrency.PRIORITY_FULLY_ISOLATED;
	}
}
