/*
 * Runs on the configured schedule: it writes a storage snapshot backup to the URI built from the
 * option and the current time, then removes older backups at that location beyond the configured
 * count. A cleanup failure is only logged, so the new snapshot stays in place.
 */
package com.melnevo.index.backup.snapshot;

import com.melnevo.index.backup.BackupInfo;
import com.melnevo.index.backup.BackupLocationInfo;
import com.melnevo.index.backup.IBackupTarget;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Trigger to make storage system snapshot backups and delete old snapshots in the
 * target location.
 */
public class AutoStorageSnapshotTrigger extends OptionScheduledTriggerBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		AutoStorageSnapshotOption option = getTriggeringOption(AutoStorageSnapshotOption.class);

		BackupLocationInfo backupLocationInfo = new BackupLocationInfo(instanceConfiguration, option,
				ZonedDateTime.now());
		IBackupTarget backupTarget = StorageSnapshotBackupUtils
				.writeSnapshotBackup(backupLocationInfo.getOutputUri(), indexLayer);

		// Pruning runs only after the write has returned, which means a failed write never deletes
		// older backups.
		try {
			deleteOldSnapshots(backupLocationInfo, backupTarget, option.backupsToKeep);
		} catch (IOException e) {
			getLogger().error("Failed to clean up old backups: " + e.getMessage(), e);
		}
	}

	/**
	 * Deletes all but the n most recent backups in the target location.
	 */
	private static void deleteOldSnapshots(BackupLocationInfo backupLocationInfo, IBackupTarget backupTarget,
			int backupsToKeep) throws IOException {
		// Zero means keep everything, and negative values are also treated as no cleanup.
		if (backupsToKeep <= 0) {
			return;
		}

		List<BackupInfo> backupsInSameLocation = backupTarget.getBackupsInSameLocation(backupLocationInfo);
		// Backups are sorted in reverse natural order of BackupInfo, and the first backupsToKeep
		// entries are kept. For example, with 5 backups and backupsToKeep 3, the last 2 in that
		// order are deleted.
		List<BackupInfo> backupsToDelete = backupsInSameLocation.stream().sorted(Comparator.reverseOrder())
				.skip(backupsToKeep).collect(Collectors.toList());
		// Skipping an empty list avoids sending a delete request with no keys.
		if (!backupsToDelete.isEmpty()) {
			backupTarget.deleteBackupsInSameLocation(backupsToDelete);
		}
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.EXPENSIVE;
	}

}
