package org.solmerio.engine.index.resource;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;

/**
 * Base class of processors that work on the files of the content index that changed (the content delta).
 *
 * @param <T>
 *            the type of the result of {@link #process()}
 */
public abstract class ContentIndexInputProcessorBase<T> extends SolmeRioProcessorBase {

	/** The content index. */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "r-index", description = "The content index.")
	public TokenElementIndex contentIndex;

	/** The changes of the content index. */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "delta", description = "The changes of the content index.")
	public KeyDelta contentDelta;

	/**
	 * Redeclared abstract with the result type T, so every subclass must implement it and callers
	 * get T.
	 */
	@Override
	public abstract T process() throws SolmeRioException;
}
