package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The findings counts of the groups of one finding category in a findings summary. */
public class FindingsSummaryCategoryInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the category. */
	@JsonProperty("categoryName")
	private final String categoryName;

	/** The counts of the groups. */
	@JsonProperty("groupInfos")
	private final List<FindingsSummaryGroupInfo> groupInfos = new ArrayList<>();

	/** Constructor. */
	@JsonCreator
	public FindingsSummaryCategoryInfo(@JsonProperty("categoryName") String categoryName) {
		// Group infos start empty and are filled only through addGroupInfo.
		this.categoryName = categoryName;
	}

	/** Adds the counts of a group. */
	public void addGroupInfo(FindingsSummaryGroupInfo groupInfo) {
		// Keeps insertion order and does not check for duplicate groups.
		groupInfos.add(groupInfo);
	}

	/** Returns the name of the category. */
	public String getCategoryName() {
		return categoryName;
	}

	/** Returns the counts of the groups. */
	public List<FindingsSummaryGroupInfo> getGroupInfos() {
		return groupInfos;
	}
}
