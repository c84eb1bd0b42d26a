package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.Collection;
import java.util.EnumSet;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Describes one metric of the metric directory: name, description, value type, aggregation and properties. */
public class MetricDirectorySchemaEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/** How the values of a metric are aggregated from files to directories. */
	public enum EAggregation {

		/** Values are summed up. */
		SUM,

		/** The maximum value is used. */
		MAX,

		/** Values are not aggregated (e.g. ratios, which are computed from aggregated parts). */
		NONE
	}

	/** The name of the metric. */
	@JsonProperty("name")
	private final String name;

	/** The description of the metric. */
	@JsonProperty("description")
	private final String description;

	/** The type of the metric's values. */
	@JsonProperty("valueType")
	private final EMetricValueType valueType;

	/** The aggregation. */
	@JsonProperty("aggregation")
	private final EAggregation aggregation;

	/** The properties. */
	@JsonProperty("properties")
	private final EnumSet<EMetricProperty> properties;

	/** Constructor. */
	@JsonCreator
	public MetricDirectorySchemaEntry(@JsonProperty("name") String name,
			@JsonProperty("description") String description, @JsonProperty("valueType") EMetricValueType valueType,
			@JsonProperty("aggregation") EAggregation aggregation,
			@JsonProperty("properties") Collection<EMetricProperty> properties) {
		this.name = name;
		this.description = description;
		this.valueType = valueType;
		this.aggregation = aggregation;
		// Starting from noneOf avoids EnumSet.copyOf, which throws on an empty collection that is
		// not an EnumSet. A null collection gives an empty set.
		this.properties = EnumSet.noneOf(EMetricProperty.class);
		if (properties != null) {
			this.properties.addAll(properties);
		}
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}

	/** Returns the value type. */
	public EMetricValueType getValueType() {
		return valueType;
	}

	/** Returns the aggregation. */
	public EAggregation getAggregation() {
		return aggregation;
	}

	/** Returns (a copy of) the properties. */
	public EnumSet<EMetricProperty> getProperties() {
		// copyOf of an EnumSet also works when the set is empty. The copy keeps callers from
		// changing the entry's properties.
		return EnumSet.copyOf(properties);
	}

	@Override
	public String toString() {
		// The description is left out; an entry prints e.g. as "name (type, SUM, [..])".
		return name + " (" + valueType + ", " + aggregation + ", " + properties + ")";
	}
}
