package com.melnevo.index.testimpact;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The most basic {@link TestDetails} synchronization processor iterates over its parent {@link TestDetailsIndex}es
 * (except the first one) and copies their contents into the new {@link TestDetailsIndex}.
 */
@ASolmeRioProcessor(description = "Implements test detail synchronization.")
public class TestDetailsSynchronizer extends SolmeRioProcessorBase {

	/** {@link CommitDescriptor} of the commit we are currently processing. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** {@link KeyDelta} of the current commit */
	@ASolmeRioFieldParameter(parameter = "repository-log", attribute = "delta", description = "The repository log index delta.")
	public KeyDelta repositoryLogDelta;

	/** The target {@link TestDetailsIndex} */
	private TestDetailsIndex newTestDetailsIndex;

	/** The parent {@link TestDetailsIndex}es. */
	private TestDetailsIndex[] oldTestDetailsIndices;

	/** {@link SolmeRioParamDoc} */
	@ASolmeRioParameter(name = "test-details", minOccurrences = 1, maxOccurrences = 1, description = "Index containing test details.")
	public void setTestDetailsIndices(@ASolmeRioAttribute(name = "rw-index", description = "The new test details index") TestDetailsIndex newTestDetailsIndex,
									  @ASolmeRioAttribute(name = "r-all-parent-indexes", description = "The previous test details indices.") TestDetailsIndex[] oldTestDetailsIndices) {
		this.newTestDetailsIndex = newTestDetailsIndex;
		this.oldTestDetailsIndices = oldTestDetailsIndices;
	}

	@Override
	public Void process() throws StorageException {
		// With zero or one parent index there is no parent beyond the first to copy from.
		if (oldTestDetailsIndices.length <= 1) {
			// Only commits with more than one parent index need to be
			// synchronized
			return null;
		}
		// All contents of the parents except the first one will be copied
		// into the new index.
		for (int i = 1; i < oldTestDetailsIndices.length; i++) {
			TestDetailsIndex oldTestDetailsIndex = oldTestDetailsIndices[i];

			for (String partition : oldTestDetailsIndex.getPartitions()) {
				// This loads every entry of the partition into memory at once.
				PairList<String, TestDetails> allTestDetails = oldTestDetailsIndex
						.getPathsAndTestDetailValues(partition);
				// The details are stamped with the current commit's timestamp. setTestDetails
				// writes only entries that differ from what the new index holds, so for the same
				// path a later parent overwrites an earlier one.
				newTestDetailsIndex.setTestDetails(partition, commit, allTestDetails);
			}
		}
		return null;
	}
}
