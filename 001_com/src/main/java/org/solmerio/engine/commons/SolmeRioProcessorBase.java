package org.solmerio.engine.commons;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.core.core.ISolmeRioProcessorInfo;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.core.logging.Log4JILoggerAdapter;

/**
 * Base class for processors. Subclasses declare their inputs as annotated fields and implement
 * {@link #process()}; the engine calls {@link #init(ISolmeRioProcessorInfo)} before. This class
 * provides the processor info and the logger.
 */
public abstract class SolmeRioProcessorBase implements ISolmeRioProcessor {

	/** The info of the running processor (null before {@link #init(ISolmeRioProcessorInfo)}). */
	private ISolmeRioProcessorInfo processorInfo;

	/** The logger used before the processor was initialized, created on first use. */
	private ISolmeRioLogger fallbackLogger;

	/** Sets the info of the running processor; called before {@link #process()}. */
	public void init(ISolmeRioProcessorInfo processorInfo) {
		this.processorInfo = processorInfo;
	}

	/** Returns the info of the running processor. */
	protected ISolmeRioProcessorInfo getProcessorInfo() {
		return processorInfo;
	}

	/** Runs the processor and returns its result (may be {@code null}). */
	@Override
	public abstract Object process() throws SolmeRioException;

	/**
	 * Returns the logger of this processor: that of the processor info, or a Log4j logger of the
	 * processor class if the processor was not initialized.
	 */
	public ISolmeRioLogger getLogger() {
		// Once initialized, the info's logger is always used, even if a fallback logger was
		// created before.
		if (processorInfo != null) {
			return processorInfo.getLogger();
		}
		if (fallbackLogger == null) {
			// Created once per instance, on first use. getClass names the logger after the
			// concrete subclass.
			fallbackLogger = new Log4JILoggerAdapter(LogManager.getLogger(getClass()));
		}
		return fallbackLogger;
	}
}
