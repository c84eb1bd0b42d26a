/*
 * Holds one contributor's comparison outcome for data outside any project: entries found only on
 * the local instance, only on the remote one, or differing between both. The lists are handed to
 * the base class, and Jackson rebuilds objects through the annotated constructor.
 */
package com.melnevo.index.admin.instance_comparison.comparison;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** Result of the comparison of contributions outside a project context. */
public class GlobalComparisonResult extends InstanceComparisonResultBase {

	private static final long serialVersionUID = 1L;

	/** Creates a new {@link GlobalComparisonResult} */
	@JsonCreator
	public GlobalComparisonResult(@JsonProperty("contributor") String contributor,
			@JsonProperty("onlyInLocalInstance") List<InstanceComparisonDiffEntry> onlyInLocalInstance,
			@JsonProperty("onlyInRemoteInstance") List<InstanceComparisonDiffEntry> onlyInRemoteInstance,
			@JsonProperty("diffs") List<InstanceComparisonDiffEntry> diffs) {
		// Jackson matches the four JSON property names here, so renaming one breaks reading stored
		// results.
		super(contributor, onlyInLocalInstance, onlyInRemoteInstance, diffs);
	}

	@Override
	public String toString() {
		// The contributor is not included in this text; only the three entry lists appear.
		return "GlobalComparisonResult{" + "onlyInLocalInstance=" + onlyInLocalInstance + ", onlyInRemoteInstance=" +
				onlyInRemoteInstance + ", diffs=" + diffs + '}';
	}
}
