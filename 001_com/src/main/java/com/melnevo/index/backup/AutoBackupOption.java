package com.melnevo.index.backup;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.option.ScheduleOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.lib.commons.string.StringUtils;

/** Option for defining the automatic backup settings. */
@OptionCategory(category = EOptionCategory.BACKUP)
public class AutoBackupOption extends AutoBackupOptionBase {

	/** UID used by Java for {@link java.io.Serializable}. */
	private static final long serialVersionUID = 1;

	/** Option name. */
	public static final String OPTION_NAME = "schedule.backup";

	/** Option description. */
	public static final String OPTION_DESCRIPTION = "Automatic backup";

	/** URL or file path to save the backup at. */
	@JsonProperty(STORAGE_LOCATION_PROPERTY)
	@OptionFieldDescription(description = STORAGE_LOCATION_DESCRIPTION)
	public String storageLocation = getStorageLocationDefaultValue();

	/** Whether to use the default crypto key for the backup. */
	@JsonProperty("useDefaultCryptoKey")
	@OptionFieldDescription(description =
			"Use Melnevo's default crypto key to create portable backups that can also be used in instances with "
					+ "other keys. Leave unchecked to create backups that can only be read by this instance "
					+ " and instances using the same crypto key as this one (if you did setup a custom crypto key).")
	public boolean useDefaultCryptoKey = false;

	/** Automatic update schedule. */
	@JsonProperty("updateSchedule")
	@OptionFieldDescription(description = "Backup schedule")
	@ScheduleOption(triggerClass = AutoBackupTrigger.class)
	public String updateSchedule = "";

	/**
	 * Define how many days backups shall be kept. Set this to 0 to disable backup
	 * cleanup.
	 */
	@JsonProperty("daysToKeepAllBackups")
	@OptionFieldDescription(
			description = "Preserve all backups for the given number of days in the past. Set to 0 to disable.")
	public int daysToKeepAllBackups = 0;

	/**
	 * Define how many weeks weekly backups shall be kept. Set this to 0 to disable
	 * backup cleanup.
	 */
	@JsonProperty("weeksToKeepWeeklyBackups")
	@OptionFieldDescription(
			description = "Preserve the last backup of each week within the given number of weeks in the past. A week"
					+ " starts on Sunday. Set to 0 to disable.")
	public int weeksToKeepWeeklyBackups = 0;

	/**
	 * Define how many months monthly backups shall be kept. Set this to 0 to disable
	 * backup cleanup.
	 */
	@JsonProperty("monthsToKeepMonthlyBackups")
	@OptionFieldDescription(description =
			"Preserve the last backup of each month within the given number of months in the past. Set to 0 to "
					+ "disable.")
	public int monthsToKeepMonthlyBackups = 0;

	/** Indicates whether backup folder cleanups are configured. */
	public boolean isBackupCleanupActive() {
		// Cleanup is active as soon as any one of the three retention values is positive; all zero
		// keeps every backup.
		return daysToKeepAllBackups > 0 || weeksToKeepWeeklyBackups > 0 || monthsToKeepMonthlyBackups > 0;
	}

	@Override
	protected String determineDefaultFilenamePrefix() {
		return "melnevo-backup";
	}

	@Override
	public String validate() {
		if (daysToKeepAllBackups < 0) {
			return "Days to keep all backups can't be negative.";
		}
		if (weeksToKeepWeeklyBackups < 0) {
			return "Weeks to keep weekly backups can't be negative.";
		}
		if (monthsToKeepMonthlyBackups < 0) {
			return "Months to keep monthly backups can't be negative.";
		}
		// The schedule is only required when cleanup is active; without cleanup an empty schedule
		// is accepted, and a set schedule still needs a valid storage location.
		if (!isBackupCleanupActive()) {
			if (StringUtils.isEmpty(updateSchedule)) {
				return null;
			}
			return validateStorageLocation(storageLocation);
		}
		if (StringUtils.isEmpty(updateSchedule)) {
			return "Backup schedule must be set if backup folder cleanup is active.";
		}
		// Returns null when the location is valid, otherwise the error message shown to the user.
		return validateStorageLocation(storageLocation);
	}

	@Override
	protected String getStorageLocation() {
		return storageLocation;
	}
}
