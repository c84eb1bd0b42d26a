/*
 * Runs a scheduled full backup. It reads the triggering AutoBackupOption, resolves where the ZIP
 * goes, and writes global data and all projects to that target. It then prunes older backups when
 * a retention count is configured. Location errors escape the try block, while IOException and
 * SolmeRioException are only logged.
 */
package com.melnevo.index.backup;

import com.melnevo.index.backup.write.BackupExportOptions;
import com.melnevo.index.backup.write.BackupExportStatus;
import com.melnevo.index.backup.write.BackupWriter;
import com.melnevo.index.backup.write.BackupWritingParameters;

import java.io.IOException;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;

/** Generates backups automatically */
public class AutoBackupTrigger extends OptionScheduledTriggerBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		AutoBackupOption option = getTriggeringOption(AutoBackupOption.class);
		// this can fail, in which case the exception propagates directly up
		BackupLocationInfo backupLocationInfo = new BackupLocationInfo(instanceConfiguration, option,
				ZonedDateTime.now());
		try {
			ExternalCredentialsIndex externalCredentialsIndex = indexLayer.openGlobalIndex(ExternalCredentialsIndex.class);
			TemporaryFileIndex fileIndex = indexLayer.openGlobalIndex(TemporaryFileIndex.class);
			IBackupTarget target = BackupTargetFactory.getTargetForUri(backupLocationInfo.getOutputUri(),
					externalCredentialsIndex, fileIndex);

			// useLocalCryptoKey is the inverse of useDefaultCryptoKey, so with the default option
			// value the local key is used.
			BackupExportOptions exportOptions = new BackupExportOptions().setExportGlobalData(true)
					.setIncludeAllProjects(true).setUseLocalCryptoKey(!option.useDefaultCryptoKey);

			new BackupWriter(new BackupWritingParameters(exportOptions, indexLayer, lockProvider))
					.writeBackupZip(target.getOutputStream(), new BackupExportStatus(exportOptions));

			// Cleanup runs only after the write returned, and only when some retention count is
			// above zero; it takes a fresh timestamp taken after writing.
			if (option.isBackupCleanupActive()) {
				new BackupCleaner(option, ZonedDateTime.now(), ZoneId.systemDefault())
						.cleanupBackups(backupLocationInfo, target);
			}
		} catch (IOException | SolmeRioException e) {
			// The error is logged and swallowed, so execute returns normally and no cleanup
			// happens for this run.
			getLogger().error("Failed to create backup file " + backupLocationInfo + ": " + e.getMessage(), e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.EXPENSIVE;
	}
}
