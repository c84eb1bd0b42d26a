package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The number of findings of one finding group (and of its types) in a findings summary. */
public class FindingsSummaryGroupInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the group. */
	@JsonProperty("groupName")
	private final String groupName;

	/** The number of findings. */
	@JsonProperty("count")
	private final int count;

	/** The number of red findings. */
	@JsonProperty("countRed")
	private final int countRed;

	/** The counts of the finding types of the group. */
	@JsonProperty("typeIdInfos")
	private final List<FindingsSummaryTypeIdInfo> typeIdInfos = new ArrayList<>();

	/** Constructor. */
	@JsonCreator
	public FindingsSummaryGroupInfo(@JsonProperty("groupName") String groupName, @JsonProperty("count") int count,
			@JsonProperty("countRed") int countRed) {
		// The counts are stored as given. Nothing checks that countRed is at most count, or that
		// count matches the sum of the type infos.
		this.groupName = groupName;
		this.count = count;
		this.countRed = countRed;
	}

	/** Adds the counts of a finding type. */
	public void addTypeIdInfo(FindingsSummaryTypeIdInfo typeIdInfo) {
		// Appends in insertion order and leaves count and countRed unchanged.
		typeIdInfos.add(typeIdInfo);
	}

	/** Returns the name of the group. */
	public String getGroupName() {
		return groupName;
	}

	/** Returns the number of findings. */
	public int getCount() {
		return count;
	}

	/** Returns the number of red findings. */
	public int getCountRed() {
		return countRed;
	}

	/** Returns the counts of the finding types. */
	public List<FindingsSummaryTypeIdInfo> getTypeIdInfos() {
		return typeIdInfos;
	}
}
