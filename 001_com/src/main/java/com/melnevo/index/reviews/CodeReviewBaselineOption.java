package com.melnevo.index.reviews;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Option that allows to set the baseline for code reviews, i.e. the date up to which files without a later review are
 * marked as belonging to the baseline.
 */
@OptionCategory(category = EOptionCategory.CODE_REVIEW)
public class CodeReviewBaselineOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** The option name. */
	public static final String OPTION_NAME = "review.baseline";

	/** The option description. */
	public static final String OPTION_DESCRIPTION = "Code Review Baseline Date. When changing this value, a full "
			+ "re-analysis of the project is necessary.";

	/**
	 * Pattern shared by parsing, formatting and the validation message, so stored values and the
	 * error text always agree.
	 */
	private static final String BASELINE_DATE_FORMAT = "yyyy-MM-dd";

	private static final DateTimeFormatter BASELINE_DATE_FORMATTER = DateTimeFormatter
			.ofPattern(BASELINE_DATE_FORMAT);

	/**
	 * The baseline date as string, using the format {@link #BASELINE_DATE_FORMAT}.
	 */
	@JsonProperty("baslineDate")
	@OptionFieldDescription(description = "The baseline date using the format " + BASELINE_DATE_FORMAT)
	public String baslineDate = null;

	@Override
	public String validate() {
		try {
			// Parsing is the whole check: an empty or null value passes because it parses to no
			// baseline.
			getBaselineDate();
		} catch (ParseException | DateTimeParseException e) {
			// A non-empty string that does not match the pattern is reported here instead of
			// failing later during analysis.
			return "Invalid date. Expected format: " + BASELINE_DATE_FORMAT;
		}

		return null;
	}

	/** Returns the baseline date of this option */
	public LocalDate getBaselineDate() throws ParseException {
		// Null or empty means no baseline is set, and callers must handle a null date.
		if (StringUtils.isEmpty(baslineDate)) {
			return null;
		}
		// The pattern needs a four-digit year and two-digit month and day, so "2020-1-5" is
		// rejected while "2020-01-05" is accepted.
		return LocalDate.parse(baslineDate, BASELINE_DATE_FORMATTER);
	}

	/** Sets the baseline */
	@VisibleForTesting
	void setBaseline(LocalDate date) {
		// Writes the same pattern that getBaselineDate reads, so a set value always parses back to
		// the same date.
		this.baslineDate = date.format(BASELINE_DATE_FORMATTER);
	}
}
