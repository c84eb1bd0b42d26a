package com.melnevo.index.findings.calculation;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.EFindingBlacklistType;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.collections.PairList;

/** Filters findings basing on the findings blacklist. */
public class FindingsBlacklistFilter {

	/**
	 * The parameter name for excluded, not excluded / all or only excluded
	 * findings.
	 */
	public static final String BLACKLISTING_PARAMETER_NAME = "blacklisted";


	/** Count the number of tolerated findings. Calculated during filtering. */
	private int numberOfToleratedFindings;

	/** Count the number of findings marked as false positive. Calculated during filtering. */
	private int numberOfFalsePositives;

	/** Count the number of non-blacklisted findings. Calculated during filtering. */
	private int numberOfNonBlacklistedFindings;

	/** Basic blacklisting options. */
	private final EBlacklistingOption blacklistingOption;

	/** List of blacklisted entries stored in {@link FindingBlacklistIndex} */
	private final PairList<String, FindingBlacklistInfo> blackListedEntries;

	/**
	 * Constructor.
	 */
	public FindingsBlacklistFilter(EBlacklistingOption blacklistingOption,
			PairList<String, FindingBlacklistInfo> blackListedEntries) {
		// The counters are reset at the start of each applyBlacklistFilter call and hold only the
		// last call's numbers.
		this.blacklistingOption = blacklistingOption;
		this.blackListedEntries = blackListedEntries;
	}

	/**
	 * Apply the blacklist filter on the findings. Based on the selected blacklisting
	 * option (excluded, not excluded/all, only excluded) we remove the blacklisted
	 * findings.
	 */
	public FindingsWithCount applyBlacklistFilter(List<TrackedFinding> findings) {
		// Resetting first keeps the counts of earlier calls out of this result.
		resetFindingsCounters();

		// ALL returns the input list itself with zero counts, and no blacklist properties are set.
		if (blacklistingOption == EBlacklistingOption.ALL) {
			return new FindingsWithCount(findings, 0, 0, 0);
		}

		// create map of blacklist info with finding id as key.
		Map<String, FindingBlacklistInfo> blacklistInfos = new HashMap<>();
		// If an id appears more than once, the later entry overwrites the earlier.
		for (int i = 0; i < blackListedEntries.size(); i++) {
			blacklistInfos.put(blackListedEntries.getFirst(i), blackListedEntries.getSecond(i));
		}

		List<TrackedFinding> result = new ArrayList<>();
		for (TrackedFinding finding : findings) {
			FindingBlacklistInfo blacklistInfo = blacklistInfos.get(finding.getId());

			// Counters are updated before filtering, so they cover every input finding, including
			// those dropped below.
			updateFindingCounters(blacklistInfo);

			if (shouldFindingBeFiltered(blacklistingOption, blacklistInfo)) {
				continue;
			}

			// Properties are written onto the passed-in finding objects.
			if (blacklistInfo != null) {
				// only add the timestamp if there is an actual blacklist entry
				setBlacklistFindingProperties(finding, blacklistInfo);
			}

			result.add(finding);
		}

		return new FindingsWithCount(result, numberOfNonBlacklistedFindings, numberOfToleratedFindings,
				numberOfFalsePositives);
	}

	/**
	 * Adds to the finding the blacklist properties indicating that the finding is
	 * blacklisted, the date it was blacklisted and the reason for it.
	 */
	private static void setBlacklistFindingProperties(TrackedFinding finding, FindingBlacklistInfo blacklistInfo) {
		EFindingBlacklistType findingBlacklistType = blacklistInfo.getType();
		// An entry with a null type adds no properties.
		if (findingBlacklistType != null) {
			finding.setProperty(findingBlacklistType.getBlacklistDateFindingProperty(), blacklistInfo.getTimestamp());
			finding.setProperty(findingBlacklistType.getBlacklistRationaleFindingProperty(),
					blacklistInfo.getRationale());
		}
	}

	/**
	 * Given a blacklisting option and a finding blacklist info, this returns a
	 * boolean stating whether it should be filtered depending on the selected
	 * option.
	 */
	private static boolean shouldFindingBeFiltered(EBlacklistingOption blacklistingOption,
			FindingBlacklistInfo blacklistInfo) {
		// ONLY_BLACKLISTED keeps any entry, EXCLUDED drops any entry, and the two type-specific
		// options keep only their type. Any other option keeps everything.
		switch (blacklistingOption) {
		case ONLY_BLACKLISTED:
			return blacklistInfo == null;
		case EXCLUDED:
			return blacklistInfo != null;
		case ONLY_FALSE_POSITIVES:
			return blacklistInfo == null || blacklistInfo.getType() == EFindingBlacklistType.TOLERATION;
		case ONLY_TOLERATED:
			return blacklistInfo == null || blacklistInfo.getType() == EFindingBlacklistType.FALSE_POSITIVE;
		default:
			return false;
		}
	}

	/**
	 * Updates the findings counters given a finding blacklist info.
	 */
	private void updateFindingCounters(FindingBlacklistInfo blacklistInfo) {
		// An entry with a null type is counted as non-blacklisted.
		if (blacklistInfo == null || blacklistInfo.getType() == null) {
			numberOfNonBlacklistedFindings++;
		} else {
			switch (blacklistInfo.getType()) {
			case FALSE_POSITIVE:
				numberOfFalsePositives++;
				break;
			case TOLERATION:
				numberOfToleratedFindings++;
				break;
			default:
				// A blacklist type added later must be handled here, or counting throws.
				throw new AssertionError("Unknown blacklist type: " + blacklistInfo.getType());
			}
		}
	}

	/** Reset the blacklist findings counters. */
	private void resetFindingsCounters() {
		numberOfFalsePositives = 0;
		numberOfToleratedFindings = 0;
		numberOfNonBlacklistedFindings = 0;
	}

	/**
	 * Get the blacklist stored in the given project index.
	 */
	public static PairList<String, FindingBlacklistInfo> getBlacklist(SchemaAwareStorageSystem storageSystem,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// Entries are read from the blacklist index as of the given history option.
		FindingBlacklistIndex blacklistIndex = storageSystem.openProjectIndex(FindingBlacklistIndex.class,
				historyAccessOption);
		return blacklistIndex.getAllEntries();
	}
}
