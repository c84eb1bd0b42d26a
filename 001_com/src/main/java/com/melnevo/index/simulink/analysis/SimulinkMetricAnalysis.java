package com.melnevo.index.simulink.analysis;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

/**
 * Annotation for Simulink Metric analyses. Analysis classes need to extend
 * {@link SimulinkMetricAnalysisBase}.
 */
@Documented
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.TYPE)
public @interface SimulinkMetricAnalysis {

	/** The name of the metric. */
	String name();

	/** The description of the metric. */
	String description();

	/** The internal name under which the metric is stored in the index. */
	String internalName();

	/** The value type (like NUMERIC or ENUM). */
	EMetricValueType valueType() default EMetricValueType.NUMERIC;

	/** Whether to SUM this metric across the files in a partition, or MAX or AVG. */
	MetricDirectorySchemaEntry.EAggregation aggregation() default MetricDirectorySchemaEntry.EAggregation.SUM;

	/** Declare the metric's property (like PERCENTAGE or SIZE). */
	EMetricProperty[] metricProperties();

	/** Alignment with ISO 25010 quality indicator. Format is '{parent_id}.{sub_id}'. e.g.: 'Maintainability.Reliability' */
	String qualityIndicator();

}
