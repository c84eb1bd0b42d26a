package com.melnevo.index.admin.instance_comparison.snapshot.contributions;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonDiffEntry;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonResultBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.diff.LineBasedDiffer;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.NumbersAwareStringComparator;

/**
 * Base class that is extended by sub-classes to store the data of a particular
 * feature to compare across different instances. Sub-classes define in
 * {@link #computeComparisonResult(InstanceComparisonContributionBase)} how
 * they must be compared.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS)
@ExportToTypeScript
public abstract class InstanceComparisonContributionBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/** JSON property for the contributor name. */
	protected static final String CONTRIBUTOR_PROPERTY = "contributor";

	/** Indicates that a value was not found. */
	public static final String NOT_FOUND = "<not found>";

	/**
	 * A contributor name, describing what type of data was compared.
	 */
	@JsonProperty(CONTRIBUTOR_PROPERTY)
	protected final String contributor;

	/** Constructor. */
	protected InstanceComparisonContributionBase(String contributor) {
		// Also written to JSON under CONTRIBUTOR_PROPERTY, so subclass creators must pass it
		// through under that name.
		this.contributor = contributor;
	}

	/**
	 * Compares both this and the other input and produces a comparison result.
	 */
	public abstract InstanceComparisonResultBase computeComparisonResult(
			InstanceComparisonContributionBase otherInput);

	/**
	 * Returns the key value pairs to compare. Keys represent what is
	 * represented by the value, values represent the attributes being
	 * compared.
	 */
	public abstract Map<String, String> getValues();

	/**
	 * Compute expected (i.e. intersecting) differences, i.e. keys which are
	 * contained in both maps.
	 */
	public static List<InstanceComparisonDiffEntry> computeDiffs(
			Map<String, String> localValues,
			Map<String, String> remoteValues) {
		List<InstanceComparisonDiffEntry> diffs = new ArrayList<>();

		// Keys present on only one side are left to computeOnlyInOneInstance; sorting with the
		// numbers-aware comparator keeps the result order stable, so "item2" comes before
		// "item10".
		List<String> diffKeys = CollectionUtils.sort(
				CollectionUtils.intersectionSet(remoteValues.keySet(),
						localValues.keySet()),
				NumbersAwareStringComparator.INSTANCE);

		// The same differ instance is reused for every changed key in this loop.
		LineBasedDiffer lineBasedDiffer = new LineBasedDiffer(false);
		for (String key : diffKeys) {
			String localValue = localValues.get(key);
			String remoteValue = remoteValues.get(key);
			// Both values come from keys in the intersection, but a key mapped to null makes
			// localValue null and this call throws; equal values produce no entry.
			if (!localValue.equals(remoteValue)) {
				diffs.add(new InstanceComparisonDiffEntry(key, localValue,
						remoteValue,
						lineBasedDiffer.performDiff(localValue, remoteValue)));
			}
		}
		return diffs;
	}

	/**
	 * Compute unexpected differences, i.e. keys which are contained in the
	 * values to keep but not in the values to subtract.
	 */
	protected static List<InstanceComparisonDiffEntry> computeOnlyInOneInstance(
			Map<String, String> valuesToKeep,
			Map<String, String> valuesToSubtract, boolean keepLocal) {
		// Keys in valuesToKeep but not in valuesToSubtract, in the same numbers-aware order as
		// computeDiffs.
		List<String> onlyInInstanceToKeepKeys = CollectionUtils.sort(
				CollectionUtils.differenceSet(valuesToKeep.keySet(),
						valuesToSubtract.keySet()),
				NumbersAwareStringComparator.INSTANCE);

		List<InstanceComparisonDiffEntry> diffs = new ArrayList<>(
				onlyInInstanceToKeepKeys.size());
		for (String key : onlyInInstanceToKeepKeys) {
			// keepLocal decides which side the kept value is shown on; the missing side always
			// gets NOT_FOUND, so local/remote columns stay consistent for both call directions.
			if (keepLocal) {
				diffs.add(new InstanceComparisonDiffEntry(key,
						valuesToKeep.get(key), NOT_FOUND));
			} else {
				diffs.add(new InstanceComparisonDiffEntry(key, NOT_FOUND,
						valuesToKeep.get(key)));
			}
		}

		return diffs;
	}

	/**
	 * Returns the contributor name.
	 */
	public String getContributor() {
		return contributor;
	}

	/**
	 * Creates a key that identifies both the name of the contributor and the
	 * type of contribution.
	 */
	public String makeContributionKey() {
		// The class is part of the key, so two contributions with the same contributor name but
		// different types get different keys.
		return contributor + "#" + this.getClass();
	}
}
