package com.melnevo.index.tracking;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.external.update.ExternalAnalysisResultsPersister;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Melnevo global option that contains a group of partitions in which the findings from these can be matched
 * to findings of other partitions in the same group.
 */
@OptionCategory(category = EOptionCategory.EXTERNAL_UPLOADS)
public class PartitionTrackingGroupsOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** The name of the option. */
	public static final String OPTION_NAME = "partition.tracking-groups";

	/** The description of the option. */
	public static final String OPTION_DESCRIPTION = "Partition tracking groups";

	/** Enables finding correspondences between different partitions. */
	@JsonProperty("partitionTrackingGroups")
	@OptionFieldDescription(description = "This setting allows the specification of partition tracking groups. Any " +
			"finding uploaded to one of the partitions in one single group can be matched to findings in all " +
			"partitions " +
			"in the same group. The setting will not be applied retroactively to already processed uploads (except " +
			"during a reanalysis of the project, which can be triggered manually if desired). Use the following " +
			"syntax to specify groups: \"[partition1 partition2], [partition3 partition4 partition5]\". Partitions " +
			"may not appear in more than one of these groups.")
	public String partitionTrackingGroups = "";

	/** Validate option syntax. */
	@Override
	public String validate() {
		try {
			parseOptionString(partitionTrackingGroups);
			return null;
		} catch (IllegalArgumentException e) {
			// Null signals a valid option. Otherwise the parse error message is returned.
			return e.getMessage();
		}
	}

	/**
	 * Checks the syntax and parses groups. The syntax must be as follows:
	 * <em>[partitionA partitionB],[partitionC partitionD]</em>.
	 */
	@VisibleForTesting
	static Set<Set<String>> parseOptionString(String optionString) {

		Set<Set<String>> partitionTrackingGroupsSet = new HashSet<>();
		// An empty option means no groups, not an error.
		if (StringUtils.isEmpty(optionString)) {
			return partitionTrackingGroupsSet;
		}

		// Remove commas and whitespace and unify it (so there is always just a single whitespace between partitions
		// which allows split later)
		String normalizedOptionString = optionString.replaceAll(",", "").replaceAll("\\s+", " ").trim();

		// Allow for arbitrary whitespace and (whitespace-separated) groups of partitions surrounded by square brackets.
		if (!normalizedOptionString.matches("(\\[[^\\[\\]]+\\] ?)*")) {
			// Commas are removed everywhere, even inside names, so "[a,b]" is one partition "ab".
			// The string "[a b], [c]" becomes "[a b] [c]" and passes. Nested brackets or text
			// outside brackets fail.
			throw new IllegalArgumentException("Invalid syntax.");
		}

		// "[a b] [c]" splits into "", "a b", "c". The leading empty string is filtered out, and
		// the trailing one is dropped by split.
		List<String> groups = CollectionUtils.filter(Arrays.asList(normalizedOptionString.split("(\\s*\\[|\\])+")),
				group -> !StringUtils.isEmpty(group));

		// Names are converted to partition form before comparison. Duplicates inside a group
		// collapse, and two groups with the same members collapse into one.
		partitionTrackingGroupsSet.addAll(CollectionUtils.map(groups, group -> new HashSet<>(
				CollectionUtils.map(Arrays.asList(group.split(" ")),
						ExternalAnalysisResultsPersister::makeExternalFindingsPartition))));

		ensureGroupsArePairwiseDisjoint(partitionTrackingGroupsSet);

		return partitionTrackingGroupsSet;
	}

	/** Ensures a partition cannot be assigned to more than one group. */
	private static void ensureGroupsArePairwiseDisjoint(Set<Set<String>> partitionTrackingGroupsSet)
			throws IllegalArgumentException {
		CounterSet<String> partitionCounter = new CounterSet<>();
		// Count occurrence of each partition.
		partitionTrackingGroupsSet.forEach(partitionCounter::incAll);
		// Find partition with most occurrences.
		partitionCounter.getKeysByValueDescending().stream().findFirst().ifPresent(partition -> {
			int partitionOccurrenceCount = partitionCounter.getValue(partition);
			if (partitionOccurrenceCount > 1) {
				throw new IllegalArgumentException(
						"Partition \"" + partition.replace("external:", "") +
								"\" occurs more than once. Please make sure to include each partition in at most one " +
								"group.");
			}
		});
	}

	/**
	 * Parses {@link #partitionTrackingGroups} and returns a {@link Set} of {@link Set}s of partitions that
	 * should be considered part of the same group.
	 */
	public Set<Set<String>> getPartitionTrackingGroups() {
		// The option is reparsed on every call. A syntax error throws IllegalArgumentException
		// here as well.
		return parseOptionString(partitionTrackingGroups);
	}

}
