package com.melnevo.index.task;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.lib.commons.collections.UnmodifiableMap;

/**
 * Finds the difference between an updated {@link Task} and its previous
 * counterpart–before-mentioned task needs to have an already configured ID, as
 * it is a specific attribute of a task.
 *
 * @see Task
 */
public class TaskDiff {

	private final Task updatedTask;
	private final Task previousTask;

	/**
	 * Refer to {@link #getAddedTaskFindings()}.
	 */
	private final UnmodifiableMap<String, TrackedFinding> addedTaskFindings;

	/**
	 * Refer to {@link #getRemovedTaskFindings()}.
	 */
	private final UnmodifiableMap<String, TrackedFinding> removedTaskFindings;

	/**
	 * Creates a new {@link TaskDiff} instance that is able to provide update
	 * information for various Task attributes.
	 *
	 * @param updatedTask
	 *            the current task version after being updated
	 * @param previousTask
	 *            the old task version before being updated
	 * @param taskFindings
	 *            list of {@link TrackedFinding} that are currently mapped to
	 *            the {@link Task} specified in this {@link TaskDiff} instance
	 * @param existingTaskFindings
	 *            list of {@link TrackedFinding} that are already persisted and
	 *            associated with the given ID.
	 */
	public TaskDiff(Task updatedTask, Task previousTask, Collection<TrackedFinding> taskFindings,
			Collection<TrackedFinding> existingTaskFindings) {
		this.updatedTask = updatedTask;
		this.previousTask = previousTask;

		// Both sides are keyed by finding ID, so the diff compares IDs only. A finding whose ID
		// stays the same is neither added nor removed, even if its content changed.
		Map<String, TrackedFinding> taskFindingsMap = convertTrackedFindingCollectionToMap(taskFindings);
		Map<String, TrackedFinding> existingTaskFindingsMap = convertTrackedFindingCollectionToMap(
				existingTaskFindings);

		// The argument order sets the direction: added is current minus persisted, and removed is
		// persisted minus current. Example: current {A, B} and persisted {B, C} give added {A} and
		// removed {C}. Both collections must be non-null; empty ones give empty results.
		addedTaskFindings = new UnmodifiableMap<>(calculateFindingsDiff(taskFindingsMap, existingTaskFindingsMap));
		removedTaskFindings = new UnmodifiableMap<>(calculateFindingsDiff(existingTaskFindingsMap, taskFindingsMap));
	}

	public Task getUpdatedTask() {
		return updatedTask;
	}

	public Task getPreviousTask() {
		return previousTask;
	}

	/**
	 * Returns all newly added {@link TrackedFinding} of the task specified in
	 * {@link #updatedTask}.
	 * <p>
	 * The Map's Key is the ID of the {@link TrackedFinding}, its value the
	 * actual {@link TrackedFinding} object.
	 */
	public UnmodifiableMap<String, TrackedFinding> getAddedTaskFindings() {
		return addedTaskFindings;
	}

	/**
	 * Returns all removed {@link TrackedFinding} of the {@link #previousTask}.
	 * <p>
	 * The Map's Key is the ID of the {@link TrackedFinding}, its value the
	 * actual {@link TrackedFinding} object.
	 */
	public UnmodifiableMap<String, TrackedFinding> getRemovedTaskFindings() {
		return removedTaskFindings;
	}

	/**
	 * Converts a {@link Collection} of {@link TrackedFinding} to a {@link Map}
	 * such that the IDs serve as the keys and the actual {@link TrackedFinding}
	 * objects as values.
	 */
	private static Map<String, TrackedFinding> convertTrackedFindingCollectionToMap(
			Collection<TrackedFinding> trackedFindings) {
		// The merge function keeps the first finding met for an ID. Without it, `Collectors.toMap`
		// would throw `IllegalStateException` on a repeated ID.
		return trackedFindings.stream()
				.collect(Collectors.toMap(TrackedFinding::getId, trackedFinding -> trackedFinding,
						(finding, duplicateFinding) -> {
							// In case of duplicate keys return the
							// "not-duplicate-finding".
							return finding;
						}));
	}

	/**
	 * Calculates the difference of two {@link Map}s obtained by
	 * {@link #convertTrackedFindingCollectionToMap(Collection)}.
	 * <p>
	 * Similar to a subtraction: Only {@link TrackedFinding}s that occur in the
	 * first map, but not in the other, will be returned.
	 *
	 * @param firstFindingsMap
	 *            map of {@link TrackedFinding}s
	 * @param secondFindingsMap
	 *            map of {@link TrackedFinding}s
	 * @return the calculated difference between both maps
	 */
	private static Map<String, TrackedFinding> calculateFindingsDiff(Map<String, TrackedFinding> firstFindingsMap,
			Map<String, TrackedFinding> secondFindingsMap) {
		// A fresh map is built, so neither input is modified and the iteration order of the result
		// is not defined.
		Map<String, TrackedFinding> difference = new HashMap<>();

		firstFindingsMap.forEach((id, trackedFinding) -> {
			if (!secondFindingsMap.containsKey(id)) {
				difference.put(id, trackedFinding);
			}
		});

		return difference;
	}

}
