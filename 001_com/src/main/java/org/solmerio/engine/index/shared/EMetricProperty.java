package org.solmerio.engine.index.shared;

/** Document metric property helper to be used as a document property. */
public enum EMetricProperty {

	/** The metric measures the size of the element, like LOC. */
	SIZE_METRIC,

	/** The metric measures the clearness of code, like Comment Ratio. */
	RATIO_METRIC,

	/**
	 * The metric is summed and provided for the sake of completeness. The user typically does not want to
	 * see the metric.
	 */
	HIDDEN,

	/**
	 * The metric is quality related but a low value represents bad quality. This is different to the
	 * default case, where high value represents bad quality.
	 */
	LOW_IS_BAD,

	/**
	 * The metric does not have a natural ordering regarding quality, i.e. it is neither good to have a
	 * high or a low value.
	 */
	QUALITY_NEUTRAL
}
