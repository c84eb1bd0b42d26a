/*
 * Bundles the read indexes that the review comment engine needs: tracked findings by id, tracked
 * findings by path, and method info. The SolmeRio framework can inject them into the annotated
 * fields after the no-argument constructor runs. Otherwise create opens all three from project
 * storage at the commit's branch and timestamp.
 */
package com.melnevo.index.comments;

import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ISolmeRioParameterObject;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** SolmeRio processor parameters for the {@link ReviewCommentEngine}. */
public class ReviewCommentTriggerParameters implements ISolmeRioParameterObject {

	/**
	 * Filled in by the SolmeRio framework from the read-index parameters when used as a processor
	 * parameter object.
	 */
	@ASolmeRioFieldParameter(parameter = "tracked-findings-by-id", attribute = "r-index")
	public TrackedFindingsByIdIndex trackedFindingsByIdIndex;

	/**
	 * Used by the engine to load all tracked findings for the paths touched by a change request.
	 */
	@ASolmeRioFieldParameter(parameter = "tracked-findings", attribute = "r-index")
	public TrackedFindingsIndex trackedFindingsIndex;

	/**
	 * Carried through to the comment provider factory parameters together with the other indexes.
	 */
	@ASolmeRioFieldParameter(parameter = "tga-method-info", attribute = "r-index")
	public MethodInfoIndex methodInfoIndex;

	/**
	 * Needed for SolmeRio to instantiate the object before injecting the annotated fields.
	 */
	public ReviewCommentTriggerParameters() {
	}

	/**
	 * Used by create and by callers that already hold open indexes, bypassing framework injection.
	 */
	public ReviewCommentTriggerParameters(TrackedFindingsByIdIndex trackedFindingsByIdIndex,
										  TrackedFindingsIndex trackedFindingsIndex,
										  MethodInfoIndex methodInfoIndex) {
		this.trackedFindingsByIdIndex = trackedFindingsByIdIndex;
		this.trackedFindingsIndex = trackedFindingsIndex;
		this.methodInfoIndex = methodInfoIndex;
	}

	/** Creates an instance of the {@link ReviewCommentTriggerParameters} from the given {@code commit}. */
	public static ReviewCommentTriggerParameters create(CommitDescriptor commit,
														SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		// One history option is shared by all three indexes, so they all read the same branch
		// state as of the commit's timestamp.
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readTimestamp(commit.getBranchName(),
				commit.getTimestamp());
		TrackedFindingsByIdIndex trackedFindingsByIdIndex =
				projectStorageSystem.openProjectIndex(TrackedFindingsByIdIndex.class, historyAccessOption);
		TrackedFindingsIndex trackedFindingsIndex =
				projectStorageSystem.openProjectIndex(TrackedFindingsIndex.class, historyAccessOption);
		MethodInfoIndex methodInfoIndex =
				projectStorageSystem.openProjectIndex(MethodInfoIndex.class, historyAccessOption);

		return new ReviewCommentTriggerParameters(trackedFindingsByIdIndex, trackedFindingsIndex, methodInfoIndex);
	}
}
