/*
 * Writes a storage snapshot backup once, to the target URI given as the job parameter, as a
 * maintenance task.
 */
package com.melnevo.index.backup.snapshot;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;

/**
 * Trigger for the storage system snapshot backup creation.
 */
public class StorageSnapshotExportTrigger extends MaintenanceTriggerBase {

    /** {@inheritDoc} */
    @Override
    public void execute() throws SolmeRioException {
        StorageSnapshotBackupUtils.writeSnapshotBackup(jobDescriptor.getParameter(), indexLayer);
    }

}
