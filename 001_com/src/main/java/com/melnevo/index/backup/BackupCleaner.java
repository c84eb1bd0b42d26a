package com.melnevo.index.backup;

import java.io.IOException;
import java.time.DayOfWeek;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;

/** Deletes old backup files while trying to always keep one backup per week and month. */
public class BackupCleaner {

	/** Current auto backup configuration */
	private final AutoBackupOption autoBackupOption;

	/** Current time */
	private final ZonedDateTime now;

	/** The time zone for determining "this week" etc. */
	private final ZoneId zoneId;

	/** Create a new cleaner. */
	public BackupCleaner(AutoBackupOption autoBackupOption, ZonedDateTime now, ZoneId zoneId) {
		this.autoBackupOption = autoBackupOption;
		this.now = now;
		this.zoneId = zoneId;
	}

	/** Applies the cleanup rules and deletes old backups from the backup target folder. */
	public void cleanupBackups(BackupLocationInfo backupLocationInfo, IBackupTarget backupTarget) throws IOException {
		// Only backups in the same location as the current target are candidates for deletion.
		List<BackupInfo> backupsInSameLocation = backupTarget.getBackupsInSameLocation(backupLocationInfo);
		backupTarget.deleteBackupsInSameLocation(determineBackupsToDelete(backupsInSameLocation));
	}

	/** Determines which backups to delete from the given list of backups. */
	private List<BackupInfo> determineBackupsToDelete(List<BackupInfo> backupInfos) {
		// Starts from every backup and removes those that any rule keeps; the rules combine as a
		// union of kept backups.
		List<BackupInfo> backupInfosToDelete = new ArrayList<>(backupInfos);

		// 1. we never want to delete the most recent backup
		backupInfos.stream().max(BackupInfo::compareTo).ifPresent(backupInfosToDelete::remove);

		// 2. keep all backups that match the custom retention time
		backupInfosToDelete.removeAll(getBackupsForKeepingAllBackups(backupInfos));

		// 3. spare the last backups of every week within the retention of configured weeks
		backupInfosToDelete.removeAll(getWeeklyBackupsToKeep(backupInfos));

		// 4. spare the last backups of every month within the retention of configured months
		backupInfosToDelete.removeAll(getMonthlyBackupsToKeep(backupInfos));

		return backupInfosToDelete;
	}

	/** Returns backup infos of all backups that must be kept based on the retention of customs days. */
	private List<BackupInfo> getBackupsForKeepingAllBackups(List<BackupInfo> backupInfos) {
		if (autoBackupOption.daysToKeepAllBackups <= 0) {
			return Collections.emptyList();
		}
		// The window starts at midnight, e.g. with 3 days and now on the 10th at 15:00, all
		// backups from the 7th at 00:00 onward are kept.
		ZonedDateTime beginningOfKeepingAllBackups = adjustToBeginningOfDay(now)
				.minusDays(autoBackupOption.daysToKeepAllBackups);
		long timestampAfterWhichAllBackupsAreKept = getTimestampForDateTime(beginningOfKeepingAllBackups);
		return CollectionUtils.filter(backupInfos,
				backupInfo -> timestampAfterWhichAllBackupsAreKept <= backupInfo.getLastModifiedTimestamp());
	}

	/**
	 * Returns the UTC timestamp for the given local time. If we keep /e.g./ the last backups of months, it is not
	 * important in which time zone we operate, we always want the last backup of each month.
	 */
	private static long getTimestampForDateTime(ZonedDateTime beginningOfKeepingAllBackups) {
		return beginningOfKeepingAllBackups.toInstant().toEpochMilli();
	}

	/** Returns all weekly backups to keep based on the configured date/time and number of weeks to keep. */
	private List<BackupInfo> getWeeklyBackupsToKeep(List<BackupInfo> backupInfos) {
		if (autoBackupOption.weeksToKeepWeeklyBackups <= 0) {
			return Collections.emptyList();
		}
		List<Pair<Long, Long>> weeklyTimeFrames = determineTimeFrames(now,
				timeFrameEnd -> adjustToBeginningOfDay(timeFrameEnd).with(TemporalAdjusters.previous(DayOfWeek.SUNDAY)),
				autoBackupOption.weeksToKeepWeeklyBackups);
		return getBackupInfosToKeepForTimeFrames(backupInfos, weeklyTimeFrames);
	}

	/** Adjusts the given date/time to the beginning of the day. */
	private ZonedDateTime adjustToBeginningOfDay(ZonedDateTime zonedDateTime) {
		return zonedDateTime.toLocalDate().atStartOfDay().atZone(zoneId);
	}

	/** Returns all monthly backups to keep based on the configured date/time and number of months to keep. */
	private List<BackupInfo> getMonthlyBackupsToKeep(List<BackupInfo> backupInfos) {
		if (autoBackupOption.monthsToKeepMonthlyBackups <= 0) {
			return Collections.emptyList();
		}
		List<Pair<Long, Long>> monthlyTimeFrames = determineTimeFrames(now, timeFrameEnd -> {
			// Only the first step starts from "now"; later steps go back one whole month from an
			// already month-aligned start.
			if (timeFrameEnd.equals(now)) {
				// for "now" we want to set the end of the time frame to the beginning of the current month to keep the
				// last backup created in the current month, even though it could be deleted as well.
				// this way, we always have a backup of every month
				return adjustToBeginningOfDay(timeFrameEnd).with(TemporalAdjusters.firstDayOfMonth());
			}
			// Stays on the first of the month, e.g. March 1 to February 1, so each later frame
			// covers one calendar month.
			return timeFrameEnd.minusMonths(1L);
		}, autoBackupOption.monthsToKeepMonthlyBackups);
		return getBackupInfosToKeepForTimeFrames(backupInfos, monthlyTimeFrames);
	}

	/**
	 * Determines the configured amount of time frames of a given duration starting from the given time frame end which
	 * will be adjusted with the given function until the configured number of time frames is reached. The given
	 * timestamps are in machine local time. After adjusting the end of the time frames, the timestamp is converted
	 * into UTC to make calculations stable for changes in daylight savings time transformations.
	 */
	private static List<Pair<Long, Long>> determineTimeFrames(ZonedDateTime timeFramesEnd,
			Function<ZonedDateTime, ZonedDateTime> endOfTimeFrameAdjuster, int numberOfTimeFrames) {
		List<Pair<Long, Long>> timeFrames = new ArrayList<>();
		ZonedDateTime currentEndOfTimeFrame = timeFramesEnd;
		long endTimestamp = getTimestampForDateTime(currentEndOfTimeFrame);
		// One frame beyond the configured count is produced because the first frame is only the
		// partial current week or month.
		for (int i = 0; i < numberOfTimeFrames + 1; i++) {
			currentEndOfTimeFrame = endOfTimeFrameAdjuster.apply(currentEndOfTimeFrame);
			long startTimestamp = getTimestampForDateTime(currentEndOfTimeFrame);
			// Frames are stored as (start, end) in epoch milliseconds and chain with no gaps, each
			// start becoming the next end.
			timeFrames.add(new Pair<>(startTimestamp, endTimestamp));
			endTimestamp = startTimestamp;
		}
		return timeFrames;
	}

	/**
	 * For each time frame in the given list of time frames, the most recent backup will be considered to be kept.
	 * Backups that don't fall within those time frames will be deleted.
	 */
	private static List<BackupInfo> getBackupInfosToKeepForTimeFrames(List<BackupInfo> backupInfos,
			List<Pair<Long, Long>> timeFrames) {
		ListMap<Pair<Long, Long>, BackupInfo> backupsByTimeFrames = new ListMap<>();
		for (BackupInfo backupInfo : backupInfos) {
			long lastModifiedTimestamp = backupInfo.getLastModifiedTimestamp();
			timeFrames.stream()
					.filter(frame -> frame.getFirst() < lastModifiedTimestamp && frame.getSecond() >= lastModifiedTimestamp)
					.findFirst().ifPresent(matchingTimeFrame -> backupsByTimeFrames.add(matchingTimeFrame, backupInfo));
		}

		List<BackupInfo> backupsToKeep = new ArrayList<>();
		for (Pair<Long, Long> timeFrame : backupsByTimeFrames.getKeys()) {
			// add most recent backup for time frame
			backupsToKeep.add(backupsByTimeFrames.getCollection(timeFrame).stream().max(BackupInfo::compareTo).get());
		}
		return backupsToKeep;
	}

}
