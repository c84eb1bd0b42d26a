package org.solmerio.engine.index.configuration.project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.resource.metrics.IMetricSource;
import org.solmerio.engine.index.resource.metrics.IndexMetricSource;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry.EAggregation;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Collects the metrics of a project's metric schema while the project is configured; written to the
 * {@link MetricSchemaIndex} when the project is created.
 */
public class MetricSchemaProxy {

	/** The schema entries, in order. */
	private final List<MetricDirectorySchemaEntry> entries = new ArrayList<>();

	/** The sources of the metrics, aligned with {@link #entries}. */
	private final List<IMetricSource> sources = new ArrayList<>();

	/** The IDs of the added metrics with their position. */
	private final Map<String, Integer> positionsById = new HashMap<>();

	/** Adds a metric. Throws if a metric with the same ID was added before. */
	public void addMetric(String metricId, IMetricSource source, String name, String description,
			EMetricValueType valueType, EAggregation aggregation, EMetricProperty... properties)
			throws ProjectConfigurationException {
		// The duplicate check runs before any list is touched, so a rejected metric leaves
		// entries, sources and positionsById aligned.
		if (positionsById.containsKey(metricId)) {
			throw new ProjectConfigurationException("Metric " + metricId + " was added twice to the metric schema");
		}
		// The position is taken before the add, so it is the index of the new entry in both
		// entries and sources. For example, the third metric added gets position 2.
		positionsById.put(metricId, entries.size());
		// Without properties the varargs array is empty, and the entry gets an empty list.
		entries.add(new MetricDirectorySchemaEntry(name, description, valueType, aggregation, Arrays.asList(properties)));
		sources.add(source);
	}

	/** Adds a numeric metric whose values are stored in the metrics index partition named like its ID. */
	public void addNumericMetric(String metricId, String name, String description, EAggregation aggregation,
			EMetricProperty... properties) throws ProjectConfigurationException {
		// The metrics index partition is named exactly like the metric ID.
		addMetric(metricId, createMetricIndexSource(metricId), name, description, EMetricValueType.NUMERIC,
				aggregation, properties);
	}

	/** Returns the source of a metric stored in the given partition of the metrics index. */
	public IMetricSource createMetricIndexSource(String partition) {
		return new IndexMetricSource(partition);
	}

	/** Returns the source of a metric that is the quotient of two metrics; 0 if the denominator is 0. */
	public IMetricSource createDivisionMetricSource(String numeratorId, String denominatorId) {
		// A zero denominator yields 0 unless a different value is given.
		return createDivisionMetricSource(numeratorId, denominatorId, 0);
	}

	/** Returns the source of a metric that is the quotient of two metrics, with the value used if the denominator is 0. */
	public IMetricSource createDivisionMetricSource(String numeratorId, String denominatorId, double valueIfZero) {
		return new DivisionMetricSource(numeratorId, denominatorId, valueIfZero);
	}

	/** Returns whether a metric of the given ID was added. */
	public boolean hasMetric(String metricId) {
		return positionsById.containsKey(metricId);
	}

	/** Returns the collected schema. */
	public MetricDirectorySchema getSchema() {
		// The copy keeps metrics added later out of a schema already returned.
		return new MetricDirectorySchema(new ArrayList<>(entries));
	}

	/** Writes the collected schema and sources to the index. */
	public void writeTo(MetricSchemaIndex index) throws StorageException {
		index.setSchema(getSchema());
		// Source i belongs to schema entry i, because both lists grow together in addMetric.
		index.setMetricSources(new ArrayList<>(sources));
	}

	/** Source of a metric that is the quotient of two other metrics of the schema, given by their IDs. */
	public static class DivisionMetricSource implements IMetricSource {

		private static final long serialVersionUID = 1L;

		/** ID of the numerator metric. */
		private final String numeratorId;

		/** ID of the denominator metric. */
		private final String denominatorId;

		/** Value if the denominator is 0. */
		private final double valueIfZero;

		/** Constructor. */
		public DivisionMetricSource(String numeratorId, String denominatorId, double valueIfZero) {
			this.numeratorId = numeratorId;
			this.denominatorId = denominatorId;
			this.valueIfZero = valueIfZero;
		}

		/** @see #numeratorId */
		public String getNumeratorId() {
			return numeratorId;
		}

		/** @see #denominatorId */
		public String getDenominatorId() {
			return denominatorId;
		}

		/** Computes the value from the values of numerator and denominator. */
		public double divide(double numerator, double denominator) {
			// This is also true for -0.0. A NaN denominator is not caught here and gives NaN.
			if (denominator == 0) {
				return valueIfZero;
			}
			return numerator / denominator;
		}

		@Override
		public boolean equals(Object other) {
			if (!(other instanceof DivisionMetricSource)) {
				return false;
			}
			DivisionMetricSource source = (DivisionMetricSource) other;
			// Double.compare treats NaN as equal to itself and 0.0 as unequal to -0.0, which
			// matches the hashing of the boxed value in hashCode.
			return numeratorId.equals(source.numeratorId) && denominatorId.equals(source.denominatorId)
					&& Double.compare(valueIfZero, source.valueIfZero) == 0;
		}

		@Override
		public int hashCode() {
			return Objects.hash(numeratorId, denominatorId, valueIfZero);
		}

		@Override
		public String toString() {
			// valueIfZero is not shown, so two unequal sources can print the same.
			return numeratorId + " / " + denominatorId;
		}
	}
}
