/*
 * Runs a backup export by resolving the URI from the status's options into an IBackupTarget. It
 * then writes the backup zip to that target's output stream and records the outcome in the status.
 * An IOException becomes a logged FAILURE status, while a StorageException is not caught and
 * propagates.
 */
package com.melnevo.index.backup.write;

import com.melnevo.index.backup.BackupTargetFactory;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.IBackupTarget;
import com.melnevo.index.backup.StatusReportingTriggerBase;
import com.melnevo.index.backup.TemporaryFileIndex;

import java.io.IOException;

import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.persistence.store.StorageException;

/** A trigger that writes a backup export. */
public class BackupExportTrigger extends StatusReportingTriggerBase<BackupExportStatus, BackupExportStatusIndex> {

	/** Constructor. */
	public BackupExportTrigger() {
		// Names the index class that holds this trigger's status.
		super(BackupExportStatusIndex.class);
	}

	@Override
	protected void performAction() throws StorageException {
		ExternalCredentialsIndex credentialsIndex =
				indexLayer.openGlobalIndex(ExternalCredentialsIndex.class);
		TemporaryFileIndex fileIndex = indexLayer.openGlobalIndex(TemporaryFileIndex.class);
		try {
			// Both indexes go to the factory so it can build targets that need them, for example
			// an index:/name URI backed by the TemporaryFileIndex.
			IBackupTarget target = BackupTargetFactory
					.getTargetForUri(status.getBackupExportOptions().getBackupTarget(), credentialsIndex, fileIndex);
			new BackupWriter(new BackupWritingParameters(status.getBackupExportOptions(), indexLayer,
					lockProvider))
					.writeBackupZip(target.getOutputStream(), status);
			status.setStatusAndMessage(EBackupStatus.SUCCESS, "Backup export completed!");
		} catch (IOException e) {
			// Only an IOException reaches this branch.
			status.setStatusAndMessage(EBackupStatus.FAILURE,
					"Failed to write backup: " + e.getMessage());
			getLogger().error("Failed to write backup", e);
		}
	}
}
