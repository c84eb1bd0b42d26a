package org.solmerio.engine.index.shared;

import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.collections.CounterSet;

/** An enum describing possible metric data types. */
public enum EMetricValueType {

	/** A numeric value, e.g. 3 (line of code), 43.1 (percentage value) */
	NUMERIC,

	/** A timestamp value. */
	TIMESTAMP,

	/** An assessment value, e.g. red, green, yellow, orange. */
	ASSESSMENT,

	/** A set of counters, each one describing some countable feature. */
	COUNTER_SET;

	/**
	 * Returns a new value of this type that stands for "nothing measured": 0 for numbers and timestamps, an
	 * empty assessment or an empty counter set.
	 */
	public Object getDefaultValue() {
		// Assessment and counter set are mutable, so every call returns a new instance that
		// callers may change. NUMERIC is a boxed Double and TIMESTAMP a boxed Long, so a cast must
		// match the type.
		switch (this) {
		case NUMERIC:
			return 0.0;
		case TIMESTAMP:
			return 0L;
		case ASSESSMENT:
			return new Assessment();
		case COUNTER_SET:
			return new CounterSet<String>();
		default:
			throw new AssertionError("Unknown value type " + this);
		}
	}
}
