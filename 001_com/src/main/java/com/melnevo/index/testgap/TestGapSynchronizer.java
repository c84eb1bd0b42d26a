/*
 * Runs test gap synchronization as one processor step. A single parameters object is shared by the
 * region updater and by the last-tested synchronizer, which receives it when this processor is
 * constructed.
 */
package com.melnevo.index.testgap;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;

@ASolmeRioProcessor(description = "Implements test gap synchronization.")
public class TestGapSynchronizer extends SolmeRioProcessorBase {

	/** Parameter object. */
	@ASolmeRioParameterObject
	public final TestInfoProcessorParameters parameters = new TestInfoProcessorParameters();

	/** TestInfo synchronizer. */
	@ASolmeRioParameterObject
	public final MethodLastTestedSynchronizer testInfoSynchronizer = new MethodLastTestedSynchronizer(
			parameters);

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		// The region updater runs to completion before the synchronizer's process call starts.
		new TestInfoRegionUpdater(parameters).updateLastTestedTimestamps();
		testInfoSynchronizer.process();
		// Returns null because the declared return type is Void.
		return null;
	}
}
