package org.solmerio.lib.commons.date;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Static helpers for dates, timestamps and durations. Dates are interpreted in the default time zone of
 * the JVM.
 */
public final class DateUtils {

	/** The format of dates shown in the UI and logs. */
	private static final String UI_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/** The format of a date without time. */
	private static final String DATE_FORMAT = "yyyy-MM-dd";

	private DateUtils() {
		// static helpers only
	}

	/** Returns the current date and time. */
	public static Date getNow() {
		return new Date();
	}

	/** Returns the beginning of the current day. */
	public static Date getNowWithoutTime() {
		return truncateToBeginOfDay(getNow());
	}

	/** Returns the beginning of the day of the given date, or {@code null} for {@code null}. */
	public static Date truncateToBeginOfDay(Date date) {
		if (date == null) {
			return null;
		}
		// atStartOfDay finds the first valid time of the day, even when a clock change skips
		// midnight.
		LocalDate day = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	/** Returns the date the given number of days after the date. */
	public static Date addDaysToDate(Date date, int days) {
		ZonedDateTime dateTime = date.toInstant().atZone(ZoneId.systemDefault());
		// plusDays keeps the local time of day, so across a clock change one day can be 23 or 25
		// hours.
		return Date.from(dateTime.plusDays(days).toInstant());
	}

	/** Returns the date the given number of days before the date. */
	public static Date subtractDaysFromDate(Date date, int days) {
		return addDaysToDate(date, -days);
	}

	/** Returns the time from the first to the second date in the given unit (rounded towards zero). */
	public static long diff(Date first, Date second, TimeUnit unit) {
		// Negative if second is before first. Truncates toward zero: 90 minutes in HOURS gives 1.
		return unit.convert(second.getTime() - first.getTime(), TimeUnit.MILLISECONDS);
	}

	/**
	 * Returns the dates from the start date on, each the given number of days after the previous one, that lie
	 * before the end date. If requested, the end date is added as last point.
	 */
	public static List<Date> getDatePointsInTimespan(Date startDate, Date endDate, int daysBetweenPoints,
			boolean includeEndDate) {
		// Zero or a negative step would never pass endDate, so the loop would not end.
		if (daysBetweenPoints <= 0) {
			throw new IllegalArgumentException("Days between points must be positive: " + daysBetweenPoints);
		}
		List<Date> result = new ArrayList<>();
		Date current = startDate;
		// The end is exclusive. Start Jan 1, end Jan 10, step 3 gives Jan 1, 4, 7, then Jan 10
		// only if includeEndDate is set.
		while (current.before(endDate)) {
			result.add(current);
			current = addDaysToDate(current, daysBetweenPoints);
		}
		if (includeEndDate) {
			result.add(endDate);
		}
		return result;
	}

	/** Converts days to milliseconds. */
	public static long daysToMilliseconds(long days) {
		// TimeUnit saturates at Long.MAX_VALUE or Long.MIN_VALUE instead of overflowing.
		return TimeUnit.DAYS.toMillis(days);
	}

	/** Converts minutes to milliseconds. */
	public static long minutesToMilliseconds(long minutes) {
		return TimeUnit.MINUTES.toMillis(minutes);
	}

	/** Formats the timestamp with the given {@link SimpleDateFormat} pattern. */
	public static String formatDate(long timestamp, String pattern) {
		// A new SimpleDateFormat per call, because instances must not be shared between threads.
		// Uses the default locale and time zone.
		return new SimpleDateFormat(pattern).format(new Date(timestamp));
	}

	/** Formats the timestamp as date without time, e.g. "2024-03-01". */
	public static String formatTimestampToDate(long timestamp) {
		return formatDate(timestamp, DATE_FORMAT);
	}

	/** Formats the timestamp for the UI, e.g. "2024-03-01 13:45:00". */
	public static String getUiFormattedDateString(long timestamp) {
		return formatDate(timestamp, UI_DATE_FORMAT);
	}

	/** Returns the timestamp as date and time in the default time zone. */
	public static ZonedDateTime createZonedDateTimeForTimestamp(long timestamp) {
		return Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault());
	}

	/** Formats the duration for humans, e.g. "1h 2m 3s", "5m 0s" or "42s". */
	public static String formatDurationHumanReadable(Duration duration) {
		// Fractions of a second are dropped. Hours are not split into days: 3723 s gives "1h 2m
		// 3s".
		long seconds = duration.getSeconds();
		long hours = seconds / 3600;
		long minutes = (seconds % 3600) / 60;
		long remainingSeconds = seconds % 60;
		if (hours > 0) {
			return hours + "h " + minutes + "m " + remainingSeconds + "s";
		}
		if (minutes > 0) {
			return minutes + "m " + remainingSeconds + "s";
		}
		return remainingSeconds + "s";
	}
}
