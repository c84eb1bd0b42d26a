package org.solmerio.engine.index.run;

import org.solmerio.engine.index.core.trigger.TriggerBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Base class of triggers that run after a revision of a project was analysed (see
 * {@link org.solmerio.engine.index.configuration.project.ProjectCreationProxy#addPostRevisionAnalysisTrigger}).
 * The job's scheduling commit is the analysed revision.
 */
public abstract class PostRevisionAnalysisTriggerBase extends TriggerBase {

	/** Opens an index of the project as of the analysed revision. */
	protected <T> T openIndexInProject(Class<T> indexClass) throws StorageException {
		// Reads at the scheduling commit's branch and timestamp, so data written after the
		// analysed revision is not seen.
		return openIndexInProject(indexClass, HistoryAccessOption.readTimestamp(
				jobDescriptor.getSchedulingCommit().getBranchName(), jobDescriptor.getSchedulingCommit().getTimestamp()));
	}

	/** Opens an index of the project with the given history access ({@code null} for none). */
	protected <T> T openIndexInProject(Class<T> indexClass, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// The project storage system is opened again on every call.
		return openProjectStorageSystem().openProjectIndex(indexClass, historyAccessOption);
	}

	/** Opens the index of the given name of the project with the given history access ({@code null} for none). */
	protected <T> T openNamedIndexInProject(String name, Class<T> indexClass, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// The name selects among several indexes of the same class.
		return openProjectStorageSystem().openProjectIndex(indexClass, name, historyAccessOption);
	}

	/** Opens the commit history (branching layer) of the branched index of the given name of the project. */
	protected IBranchingLayer openBranchingLayerInProject(String name, Class<?> indexClass) throws StorageException {
		// Only meaningful for indexes stored as branched, since only those have a branching layer.
		return openProjectStorageSystem().openBranchingLayer(name, indexClass);
	}
}
