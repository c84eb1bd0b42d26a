package org.solmerio.engine.index.run.scheduling;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

/**
 * A cron schedule as given in schedule options: five fields (minute, hour, day of month, month, day
 * of week with 0 or 7 for Sunday), each "*", a value, a range "a-b", a step "* /n" or "a-b/n"
 * (without the blank), or a comma-separated list of these; or one of the macros "@yearly",
 * "@annually", "@monthly", "@weekly", "@daily", "@midnight" and "@hourly". As in cron, a day
 * matches if day of month or day of week matches when both are restricted.
 */
public class CronSchedule {

	/** The macros and the schedules they stand for. */
	private static final Map<String, String> MACROS = new HashMap<>();

	static {
		MACROS.put("@yearly", "0 0 1 1 *");
		MACROS.put("@annually", "0 0 1 1 *");
		MACROS.put("@monthly", "0 0 1 * *");
		MACROS.put("@weekly", "0 0 * * 0");
		MACROS.put("@daily", "0 0 * * *");
		MACROS.put("@midnight", "0 0 * * *");
		MACROS.put("@hourly", "0 * * * *");
	}

	/** Number of years searched for the next matching time. */
	private static final int MAX_SEARCHED_YEARS = 5;

	/** The matching minutes. */
	private final BitSet minutes;

	/** The matching hours. */
	private final BitSet hours;

	/** The matching days of month. */
	private final BitSet daysOfMonth;

	/** The matching months. */
	private final BitSet months;

	/** The matching days of week (0 is Sunday). */
	private final BitSet daysOfWeek;

	/** Whether the day of month field is restricted (not "*"). */
	private final boolean dayOfMonthRestricted;

	/** Whether the day of week field is restricted (not "*"). */
	private final boolean dayOfWeekRestricted;

	/**
	 * Parses the schedule.
	 *
	 * @throws IllegalArgumentException
	 *             if the schedule is no valid cron schedule
	 */
	public CronSchedule(String schedule) {
		// Macros are matched case-insensitively after trimming; anything else is parsed as the
		// trimmed text, e.g. "@Daily" becomes "0 0 * * *".
		String expanded = MACROS.getOrDefault(schedule.trim().toLowerCase(), schedule.trim());
		String[] fields = expanded.split("\\s+");
		if (fields.length != 5) {
			throw new IllegalArgumentException("Schedule '" + schedule + "' does not have five fields.");
		}
		minutes = parseField(fields[0], 0, 59);
		hours = parseField(fields[1], 0, 23);
		daysOfMonth = parseField(fields[2], 1, 31);
		months = parseField(fields[3], 1, 12);
		// Day of week accepts 7 so that both cron spellings of Sunday parse; 7 is folded into 0
		// below, the only bit matchesDay reads for Sunday.
		daysOfWeek = parseField(fields[4], 0, 7);
		if (daysOfWeek.get(7)) {
			daysOfWeek.set(0);
		}
		dayOfMonthRestricted = !fields[2].equals("*");
		dayOfWeekRestricted = !fields[4].equals("*");
	}

	/** Parses a field with values in the given range. */
	private static BitSet parseField(String field, int min, int max) {
		BitSet values = new BitSet();
		for (String part : field.split(",")) {
			int step = 1;
			String range = part;
			int slash = part.indexOf('/');
			if (slash >= 0) {
				// The step must lie in 1..max, so a step of 0 cannot make the loop below spin.
				step = parseNumber(part.substring(slash + 1), 1, max);
				range = part.substring(0, slash);
			}
			int from;
			int to;
			if (range.equals("*")) {
				from = min;
				to = max;
			} else if (range.contains("-")) {
				String[] bounds = range.split("-", 2);
				from = parseNumber(bounds[0], min, max);
				to = parseNumber(bounds[1], min, max);
			} else {
				from = parseNumber(range, min, max);
				to = from;
				// A single value with a step runs to the field's maximum, e.g. "5/20" in minutes
				// gives 5, 25 and 45.
				if (slash >= 0) {
					to = max;
				}
			}
			if (from > to) {
				throw new IllegalArgumentException("Empty range " + range + " in schedule field " + field);
			}
			for (int value = from; value <= to; value += step) {
				values.set(value);
			}
		}
		return values;
	}

	/** Parses a number of the given range. */
	private static int parseNumber(String text, int min, int max) {
		int value;
		try {
			value = Integer.parseInt(text);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid number '" + text + "' in schedule", e);
		}
		if (value < min || value > max) {
			throw new IllegalArgumentException("Value " + value + " out of range " + min + "-" + max);
		}
		return value;
	}

	/**
	 * Returns the first time after the given one (to the minute) the schedule matches.
	 *
	 * @throws IllegalStateException
	 *             if the schedule matches no time in the next years (e.g. "0 0 31 2 *")
	 */
	public ZonedDateTime next(ZonedDateTime after) {
		// Starts at the next whole minute, so the given time is never returned itself: after
		// 10:00:30, "0 * * * *" gives 11:00.
		ZonedDateTime time = after.truncatedTo(ChronoUnit.MINUTES).plusMinutes(1);
		ZonedDateTime end = after.plusYears(MAX_SEARCHED_YEARS);
		while (time.isBefore(end)) {
			// Each miss jumps to the start of the next month, day or hour, so a search takes a few
			// hundred steps rather than one per minute.
			if (!months.get(time.getMonthValue())) {
				time = time.withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS).plusMonths(1);
			} else if (!matchesDay(time)) {
				time = time.truncatedTo(ChronoUnit.DAYS).plusDays(1);
			} else if (!hours.get(time.getHour())) {
				time = time.truncatedTo(ChronoUnit.HOURS).plusHours(1);
			} else if (!minutes.get(time.getMinute())) {
				time = time.plusMinutes(1);
			} else {
				return time;
			}
		}
		throw new IllegalStateException("The schedule matches no time in the next " + MAX_SEARCHED_YEARS + " years.");
	}

	/** Returns whether the day of the time matches. */
	private boolean matchesDay(ZonedDateTime time) {
		boolean dayOfMonth = daysOfMonth.get(time.getDayOfMonth());
		// getValue is 1 for Monday to 7 for Sunday; % 7 maps Sunday to bit 0.
		boolean dayOfWeek = daysOfWeek.get(time.getDayOfWeek().getValue() % 7);
		if (dayOfMonthRestricted && dayOfWeekRestricted) {
			return dayOfMonth || dayOfWeek;
		}
		// With at most one day field restricted, the other has every bit set, so AND reduces to
		// the restricted field alone.
		return dayOfMonth && dayOfWeek;
	}
}
