package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.io.Serializable;
import java.util.EnumSet;

/**
 * Storage version 48 shape of a metric directory entry: name, description, value type,
 * aggregation and properties.
 */
public class V48MetricDirectorySchemaEntry implements Serializable {

	/**
	 * The nested aggregation enum is stored under its own binary name and mapped separately.
	 */
	private static final long serialVersionUID = 1L;

	/** How the values of a metric are aggregated from files to directories. */
	public enum V48EAggregation {

		/** Values are summed up. */
		SUM,

		/** The maximum value is used. */
		MAX,

		/** Values are not aggregated. */
		NONE
	}

	/** The name of the metric. */
	private String name;

	/** The description of the metric. */
	private String description;

	/** The type of the metric's values. */
	private V48EMetricValueType valueType;

	/** The aggregation. */
	private V48EAggregation aggregation;

	/** The properties. */
	private EnumSet<V48EMetricProperty> properties;

	/** Returns name, value type, aggregation and properties as text. */
	@Override
	public String toString() {
		// The description is left out of the text. A null field prints as "null", and the
		// properties print in declaration order, e.g. "[A, B]".
		return name + " (" + valueType + ", " + aggregation + ", " + properties + ")";
	}
}
