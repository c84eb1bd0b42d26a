package com.melnevo.index.code_change.refactoring_detection;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.solmerio.lib.commons.algo.Diff;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Utility class that helps with the detection of refactorings
 */
public class MethodRefactoringDetectionUtils {

	private static final int NO_MATCH = -1;

	/**
	 * Iterates the delta of old and new {@link ShallowEntity ShallowEntities}, and
	 * collects the modified entity pairs and the added or removed entities.
	 */
	public static void filterAddedAndModifiedLinesFromDelta(Diff.Delta<ShallowEntity> delta,
			PairList<ShallowEntity, Boolean> addedOrRemoved, PairList<ShallowEntity, ShallowEntity> modified) {

		// Holds entities already paired or reported, so a new-side entity that was paired earlier
		// is not reported again as added.
		Set<ShallowEntity> matchedEntities = new HashSet<>();

		// Used to correct the current position in the delta list if lines had
		// been removed or added previously.
		int linesAddedWithoutCorrespondingDeletion = 0;

		for (int i = 0; i < delta.getSize(); i++) {
			// A negative delta position marks a removal from the old side, and a non-negative one
			// marks an addition.
			boolean currentDeltaItemIsOnLeftSide = delta.getPosition(i) < 0;

			int matchPos;
			if (currentDeltaItemIsOnLeftSide
					&& (matchPos = matchRemovedShallowEntityWithCounterpart(delta, i, matchedEntities, linesAddedWithoutCorrespondingDeletion)) != NO_MATCH) {
				modified.add(delta.getT(i), delta.getT(matchPos));
				matchedEntities.add(delta.getT(matchPos));
			} else if (!matchedEntities.contains(delta.getT(i))) {
				if (currentDeltaItemIsOnLeftSide) {
					// A removal without a partner raises the offset and an addition without a
					// partner lowers it. The offset re-aligns the old position with the new one
					// for later pairings.
					linesAddedWithoutCorrespondingDeletion++;
				} else {
					linesAddedWithoutCorrespondingDeletion--;
				}
				// The Boolean is true for removed entities and false for added ones.
				addedOrRemoved.add(delta.getT(i), currentDeltaItemIsOnLeftSide);
				matchedEntities.add(delta.getT(i));
			}
		}
	}

	/**
	 * Takes an {@link ShallowEntity} that has been removed and looks for it's
	 * replaced counterpart.
	 *
	 * @param linesAddedWithoutCorrespondingDeletion
	 *            Offset used to map the position of the removed entity to the
	 *            position of its counterpart.
	 */
	private static int matchRemovedShallowEntityWithCounterpart(Diff.Delta<ShallowEntity> delta, int removedPosition,
			Set<ShallowEntity> matchedEntities, int linesAddedWithoutCorrespondingDeletion) {
		// Skip the directly following deletions, then scan the following additions
		// for an entity on the corresponding position.
		max: while (true) {
			int searchIndex = removedPosition + 1;
			while (searchIndex < delta.getSize()) {
				// Skips the rest of the current run of deletions. Only the additions after it are
				// candidates.
				if (areCounterpartsDeletions(delta, searchIndex)) {
					searchIndex++;
				} else {
					break;
				}
			}

			while (searchIndex < delta.getSize()) {
				if (areCounterpartsDeletions(delta, searchIndex)) {
					// A new run of deletions ends the search, so counterparts are looked for only
					// within the immediately following block of additions.
					break max;
				}
				if (areEntitiesOnCorrespondingPositions(delta, removedPosition,
						linesAddedWithoutCorrespondingDeletion, searchIndex)
						&& shallowEntitiesEqual(delta.getT(removedPosition), delta.getT(searchIndex))) {
					return searchIndex;
				}
				// Each unmatched addition passed over shifts the expected position by one.
				if (!matchedEntities.contains(delta.getT(searchIndex))) {
					linesAddedWithoutCorrespondingDeletion--;
				}
				searchIndex++;
			}
			// The labelled loop runs at most once and only provides the exit for the break in the
			// inner loop.
			break;
		}

		return NO_MATCH;
	}

	/**
	 * Example: removed at -5 with offset 1 corresponds to an addition at position 4.
	 */
	private static boolean areEntitiesOnCorrespondingPositions(Diff.Delta<ShallowEntity> delta, int removedPosition,
			int linesAddedWithoutCorrespondingDeletion, int searchIndex) {
		// Removed entries have negative positions in the delta.
		return -delta.getPosition(removedPosition) == delta.getPosition(searchIndex)
				+ linesAddedWithoutCorrespondingDeletion;
	}

	/**
	 * Negative positions mark deletions, i.e. the entry has no counterpart on the
	 * new side.
	 */
	private static boolean areCounterpartsDeletions(Diff.Delta<ShallowEntity> delta, int searchIndex) {
		return delta.getPosition(searchIndex) < 0;
	}

	/**
	 * Pairing uses type, subtype and name only, not the tokens, so a changed statement of the same
	 * kind still counts as modified.
	 */
	private static boolean shallowEntitiesEqual(ShallowEntity s1, ShallowEntity s2) {
		return Objects.equals(s1.getType(), s2.getType()) && Objects.equals(s1.getSubtype(), s2.getSubtype())
				&& Objects.equals(s1.getName(), s2.getName());
	}
	
}
