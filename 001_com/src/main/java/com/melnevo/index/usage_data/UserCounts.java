package com.melnevo.index.usage_data;

/** Number of users for each contribution stat (last week, month, quarter, year). */
public class UserCounts {

	/**
	 * Number of last week users.
	 */
	private final int lastWeek;

	/**
	 * Number of last month users.
	 */
	private final int lastMonth;

	/**
	 * Number of last quarter users.
	 */
	private final int lastQuarter;

	/**
	 * Number of last year users.
	 */
	private final int lastYear;

	/** Constructor */
	public UserCounts(int lastWeek, int lastMonth, int lastQuarter, int lastYear) {
		// Plain value holder with no validation: negative counts, or a week count above the year
		// count, are stored as given.
		this.lastWeek = lastWeek;
		this.lastMonth = lastMonth;
		this.lastQuarter = lastQuarter;
		this.lastYear = lastYear;
	}
}
