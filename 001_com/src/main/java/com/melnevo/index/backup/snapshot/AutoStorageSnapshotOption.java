package com.melnevo.index.backup.snapshot;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.backup.AutoBackupOptionBase;

import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.option.ScheduleOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Option to configure automatic storage system snapshot backups.
 */
@OptionCategory(category = EOptionCategory.BACKUP)
public class AutoStorageSnapshotOption extends AutoBackupOptionBase {

	private static final long serialVersionUID = 1L;

	/**
	 * The option name to configure automatic storage system snapshot backups.
	 */
	public static final String OPTION_NAME = "schedule.snapshot-backup";

	/**
	 * The option description to configure automatic storage system snapshot backups.
	 */
	public static final String OPTION_DESCRIPTION = "Automatic storage system snapshots";

	/**
	 * The storage location
	 */
	@JsonProperty("storageLocation")
	@OptionFieldDescription(description = "Full path or URL to store the backup ZIP into. "
			+ "'%t' is replaced by the current date/time stamp. "
			+ "'%h' is replaced by the name of the host machine. "
			+ "'%p' is replaced by the configured HTTPS or HTTP port. "
			+ "'%i' is replaced by the instance name defined in the server configuration (melnevo.properties). "
			+ "'%u' is replaced by the configured URL prefix.")
	public String storageLocation = getStorageLocationDefaultValue();

	/**
	 * The backup schedule.
	 */
	@JsonProperty("updateSchedule")
	@OptionFieldDescription(description = "Snapshot schedule")
	@ScheduleOption(triggerClass = AutoStorageSnapshotTrigger.class)
	public String updateSchedule = "";

	/**
	 * How many backups should be kept. If this is 0, we keep all backups.
	 */
	@JsonProperty("backupsToKeep")
	@OptionFieldDescription(description = "Number of backups to keep. "
			+ "If this is 0, no automatic backup deletion takes place.")
	public int backupsToKeep = 0;

	@Override
	public String validate() {
		// A count of 0 disables cleanup, so an empty schedule is accepted in that case; a set
		// schedule still needs a valid location.
		if (backupsToKeep < 0) {
			return "Number of backups to keep can't be negative.";
		} else if (backupsToKeep == 0 && StringUtils.isEmpty(updateSchedule)) {
			return null;
		}

		// Cleanup only runs from the scheduled trigger, so a positive count needs a schedule.
		if (StringUtils.isEmpty(updateSchedule)) {
			return "Backup schedule must be set if backup folder cleanup is active.";
		}

		return validateStorageLocation(storageLocation);
	}

	@Override
	protected String determineDefaultFilenamePrefix() {
		return "melnevo-storage-snapshot";
	}

	@Override
	protected String getStorageLocation() {
		return storageLocation;
	}

}
