package org.solmerio.engine.service.shared.data.external_analysis;

import java.io.Serializable;

/**
 * Base class of the results of an external analysis for one element (e.g. its findings, its
 * coverage or its metrics), as stored after an upload was integrated.
 */
public abstract class ExternalAnalysisResult<T> implements Serializable {

	/**
	 * Results are stored serialized; changing this value makes earlier stored results unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** Returns the data of the result. */
	public abstract T getData();
}
