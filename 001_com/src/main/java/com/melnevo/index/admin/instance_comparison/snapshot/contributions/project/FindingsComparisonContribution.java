package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.solmerio.engine.index.shared.FindingsSummaryCategoryInfo;
import org.solmerio.engine.index.shared.FindingsSummaryGroupInfo;
import org.solmerio.engine.index.shared.FindingsSummaryTypeIdInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Contains findings summary for all categories
 */
public class FindingsComparisonContribution extends ProjectComparisonContributionBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** JSON property name for {@link #findingsSummary}. */
	private static final String FINDINGS_SUMMARY_PROPERTY = "findingsSummary";

	/** JSON property name for {@link #nonBlacklistedCategories}. */
	private static final String NON_BLACKLISTED_CATEGORIES_PROPERTY = "nonBlacklistedCategories";

	/** JSON property name for {@link #toleratedCategories}. */
	private static final String TOLERATED_CATEGORIES_PROPERTY = "toleratedCategories";

	/** JSON property name for {@link #falsePositiveCategories}. */
	private static final String FALSE_POSITIVE_CATEGORIES_PROPERTY = "falsePositiveCategories";

	/** Summary of the findings in the legacy format. */
	@Nullable
	@JsonProperty(FINDINGS_SUMMARY_PROPERTY)
	private final List<FindingsSummaryCategoryInfo> findingsSummary;

	/** Keys are categories, set value is count of non blacklisted findings. */
	@Nullable
	@JsonProperty(NON_BLACKLISTED_CATEGORIES_PROPERTY)
	private CounterSet<String> nonBlacklistedCategories = new CounterSet<>();

	/** Keys are categories, set value is count of tolerated findings. */
	@Nullable
	@JsonProperty(TOLERATED_CATEGORIES_PROPERTY)
	private CounterSet<String> toleratedCategories = new CounterSet<>();

	/** Keys are categories, set value is count of false positive findings. */
	@Nullable
	@JsonProperty(FALSE_POSITIVE_CATEGORIES_PROPERTY)
	private CounterSet<String> falsePositiveCategories = new CounterSet<>();

	/**
	 * Creates comparison input for maintenance findings comparison.
	 *  @param contributor
	 *            contributor name.
	 * @param project
	 *            project name.
	 * @param findingsSummary
	 * 		 summary of the findings.
	 * @param nonBlacklistedCategories
	 * 	keys are categories, set value is count of non blacklisted findings.
	 * @param toleratedCategories
	 * 	keys are categories, set value is count of tolerated findings.
	 * @param falsePositiveCategories
	 * 	keys are categories, set value is count of false positive findings.
	 */
	@JsonCreator
	public FindingsComparisonContribution(
			@JsonProperty("contributor") String contributor,
			@JsonProperty("project") String project,
			@JsonProperty(FINDINGS_SUMMARY_PROPERTY) List<FindingsSummaryCategoryInfo> findingsSummary,
			@JsonProperty(NON_BLACKLISTED_CATEGORIES_PROPERTY) CounterSet<String> nonBlacklistedCategories,
			@JsonProperty(TOLERATED_CATEGORIES_PROPERTY) CounterSet<String> toleratedCategories,
			@JsonProperty(FALSE_POSITIVE_CATEGORIES_PROPERTY) CounterSet<String> falsePositiveCategories) {
		// A null counter set passed here replaces the empty default, and the matching inc method
		// or getValues would then fail on it.
		super(contributor, project);
		this.findingsSummary = findingsSummary;
		this.nonBlacklistedCategories = nonBlacklistedCategories;
		this.toleratedCategories = toleratedCategories;
		this.falsePositiveCategories = falsePositiveCategories;
	}

	/**
	 * Creates comparison input for maintenance findings comparison.
	 *  @param contributor
	 *            contributor name.
	 * @param project
	 *            project name.
	 * @param findingsSummary
	 *            summary of the findings.
	 */
	public FindingsComparisonContribution(
			@JsonProperty("contributor") String contributor,
			@JsonProperty("project") String project,
            @JsonProperty(FINDINGS_SUMMARY_PROPERTY) List<FindingsSummaryCategoryInfo> findingsSummary) {
		// Only the summary is set, and the three counter sets keep their empty defaults, so this
		// builds the legacy form.
		super(contributor, project);
		this.findingsSummary = findingsSummary;
	}

	/**
	 * Creates an empty contribution to which values can be added incrementally.
	 * @param contributor
	 *            contributor name.
	 * @param project
	 *            project name.
	 */
	public FindingsComparisonContribution(@JsonProperty("contributor") String contributor,
			@JsonProperty("project") String project) {
		// The summary is null, so isLegacyFormat is false and the inc methods fill the counter
		// sets instead.
		super(contributor, project);
		this.findingsSummary = null;
	}

	public void incNonBlacklisted(String category) {
	    this.nonBlacklistedCategories.inc(category);
    }

    public void incToleration(String category) {
        this.toleratedCategories.inc(category);
    }

    public void incFalsePositive(String category) {
        this.falsePositiveCategories.inc(category);
    }

	@Override
	public Map<String, String> getValues() {
		// A non-null summary takes priority, and counts added with the inc methods are then left
		// out of the result.
		if (isLegacyFormat()) {
			return getLegacyValues();
		}

		Map<String, String> result = new HashMap<>();
		// The union of keys makes a category that is only tolerated or only a false positive still
		// appear, with a non-blacklisted count of 0.
		for (String category : CollectionUtils.unionSet(nonBlacklistedCategories.getKeys(), toleratedCategories.getKeys(), falsePositiveCategories.getKeys()) ) {
			// A category with only non-blacklisted findings shows a bare count such as "3", while
			// any blacklisted finding gives a form like "3 (1 tolerated, 0 false positives)".
			if (!toleratedCategories.contains(category) && !falsePositiveCategories.contains(category)) {
				result.put(category, String.valueOf(nonBlacklistedCategories.getValue(category)));
			}
			else {
				result.put(category, String.format("%d (%d tolerated, %d false positives)",
						nonBlacklistedCategories.getValue(category),
						toleratedCategories.getValue(category),
						falsePositiveCategories.getValue(category)
				));
			}
		}
		return result;
	}

	private boolean isLegacyFormat() {
		return findingsSummary != null;
	}

	private Map<String, String> getLegacyValues() {
		Map<String, String> result = new HashMap<>();
		// The keys are category name and type ID joined by "/", which differ from the group-based
		// keys of the current format, so the two formats do not line up key for key.
		for (FindingsSummaryCategoryInfo categoryInfo : findingsSummary) {
			for (FindingsSummaryGroupInfo groupInfo : categoryInfo.getGroupInfos()) {
				for (FindingsSummaryTypeIdInfo typeIdInfo : groupInfo.getTypeIdInfos()) {
					// If two type infos give the same category and type ID, the later count
					// replaces the earlier one and the two are not added.
					result.put(categoryInfo.getCategoryName() + "/" + typeIdInfo.getTypeId(),
							Integer.toString(typeIdInfo.getCount()));
				}
			}
		}
		return result;
	}
}
