package com.melnevo.index.architecture.external;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Helper class to be able to squash sequential operations on the same Uniform Path. */
class ArchitectureChangeSquasher {

	/**
	 * Maps (previous squashed type, new type) to the squashed type. A missing pair yields null,
	 * which reportAddOrEdit rejects by assertion, e.g. DELETE followed by ADD.
	 */
	private static final TwoDimHashMap<ERepositoryChangeType, ERepositoryChangeType, ERepositoryChangeType> CHANGE_TYPE_TRANSITION = new TwoDimHashMap<>();
	/**
	 * Null stands for "no operation recorded yet" and, as a result, for "drop the path entirely".
	 */
	private static final ERepositoryChangeType NIL = null;

	private final Map<UniformPath, UniformPathChange> lastOperationForPath = new HashMap<>();

	static {
		// Any first operation on a path is kept as is.
		Arrays.stream(ERepositoryChangeType.values()).forEach((changeType) -> {
			CHANGE_TYPE_TRANSITION.putValue(NIL, changeType,
					changeType); // first occurrence on branch
		});
		CHANGE_TYPE_TRANSITION.putValue(ERepositoryChangeType.ADD, ERepositoryChangeType.EDIT,
				ERepositoryChangeType.ADD); // still the only occurrence basically
		CHANGE_TYPE_TRANSITION.putValue(ERepositoryChangeType.EDIT, ERepositoryChangeType.EDIT,
				ERepositoryChangeType.EDIT); // stay edit but update content
		CHANGE_TYPE_TRANSITION.putValue(ERepositoryChangeType.ADD, ERepositoryChangeType.DELETE, NIL); // we do not need
		// to store the deleted file if it was never part of the model
		CHANGE_TYPE_TRANSITION.putValue(ERepositoryChangeType.EDIT, ERepositoryChangeType.DELETE,
				ERepositoryChangeType.DELETE); // edits + delete results in a delete
	}

	/**
	 * Reports an addition or edit of a file with the given uniform path.
	 *
	 * @param uniformPath       The {@code UniformPath} of the edited file.
	 * @param newContent        The new content of the edited file. Must not be {@code null}.
	 * @param isContentModified Whether the change is an edit (otherwise it is treated as an addition).
	 */
	void reportAddOrEdit(UniformPath uniformPath, String newContent, boolean isContentModified) {
		CCSMAssert.isNotNull(newContent);

		// Yields NIL when nothing was recorded for this path yet.
		ERepositoryChangeType lastRepositoryChangeType = getLastRepositoryChangeType(uniformPath);
		ERepositoryChangeType changeType = getChangeType(isContentModified);

		ERepositoryChangeType squashedChangeType = CHANGE_TYPE_TRANSITION.getValue(lastRepositoryChangeType,
				changeType);
		// Fails for transitions without a table entry, e.g. any change after a DELETE, or ADD
		// after ADD or EDIT.
		CCSMAssert.isNotNull(squashedChangeType);
		lastOperationForPath.put(uniformPath, new UniformPathChange(newContent, squashedChangeType));
	}

	/**
	 * Reports a deletion of a file with the given uniform path.
	 *
	 * @param uniformPath The {@code UniformPath} of the deleted file.
	 */
	void reportDelete(UniformPath uniformPath) {
		ERepositoryChangeType squashedChangeType;
		squashedChangeType = CHANGE_TYPE_TRANSITION.getValue(getLastRepositoryChangeType(uniformPath),
				ERepositoryChangeType.DELETE);
		// Only ADD then DELETE maps to NIL here. A delete with no earlier entry maps to DELETE and
		// is recorded.
		if (squashedChangeType == NIL) {
			lastOperationForPath.remove(uniformPath); // did not report deleted as it was added on this branch before
		} else {
			// Deletions carry no content, so getContent returns an empty Optional.
			lastOperationForPath.put(uniformPath, new UniformPathChange(null, squashedChangeType));
		}
	}

	/**
	 * Returns the change type based on the given boolean.
	 *
	 * @param contentChanged Whether the change is an edit.
	 * @return Either {@code ERepositoryChangeType.EDIT} if {@code contentChanged}, or {@code ERepositoryChangeType.ADD}
	 * if not.
	 */
	private static ERepositoryChangeType getChangeType(boolean contentChanged) {
		if (contentChanged) {
			return ERepositoryChangeType.EDIT;
		}

		return ERepositoryChangeType.ADD;
	}

	private ERepositoryChangeType getLastRepositoryChangeType(UniformPath uniformPath) {
		return Optional.ofNullable(lastOperationForPath.get(uniformPath))
				.map(UniformPathChange::getRepositoryChangeType).orElse(NIL);
	}

	Map<UniformPath, UniformPathChange> getOperationsByPath() {
		// Read-only view: callers cannot bypass the transition table.
		return CollectionUtils.asUnmodifiable(this.lastOperationForPath);
	}

	/**
	 * Result of squashing all reported operations for one path. Content is null only for DELETE.
	 */
	class UniformPathChange {

		private final String content;
		private final ERepositoryChangeType repositoryChangeType;

		private UniformPathChange(String content, ERepositoryChangeType repositoryChangeType) {
			this.content = content;
			this.repositoryChangeType = repositoryChangeType;
		}

		Optional<String> getContent() {
			return Optional.ofNullable(this.content);
		}

		ERepositoryChangeType getRepositoryChangeType() {
			return repositoryChangeType;
		}
	}

}
