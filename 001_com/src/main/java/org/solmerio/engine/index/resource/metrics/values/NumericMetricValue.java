package org.solmerio.engine.index.resource.metrics.values;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Optional;

import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The value of a numeric metric. */
public class NumericMetricValue extends MetricValueBase<Double> {

	private static final long serialVersionUID = 1L;

	/** Pattern for showing values: at most two decimals. */
	private static final String DISPLAY_PATTERN = "#,##0.##";

	/** Constructor. */
	@JsonCreator
	public NumericMetricValue(@JsonProperty("schemaEntry") MetricDirectorySchemaEntry schemaEntry,
			@JsonProperty("value") Double value) {
		super(schemaEntry, value);
	}

	/** Creates a number format for the pattern that does not depend on the default locale. */
	public static DecimalFormat createNumberFormat(String pattern) {
		// US symbols keep "." as the decimal separator and "," for grouping on any default locale.
		return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
	}

	@Override
	public Optional<Double> getValueAsDoubleForRating(ETrafficLightColor color) {
		return Optional.ofNullable(getRawValue());
	}

	@Override
	public String toDisplayText(String nullText) {
		if (getRawValue() == null) {
			return nullText;
		}
		// Rounds to two decimals, e.g. 1234.567 shows as "1,234.57", while toParseableString keeps
		// "1234.567". A new format is built per call because DecimalFormat is not thread-safe.
		return createNumberFormat(DISPLAY_PATTERN).format(getRawValue());
	}
}
