/*
 * Holds the result of comparing one contributor's data between the local and the remote instance:
 * entries found only locally, entries found only remotely, and entries found on both sides that
 * differ. Subclasses pass all four values through the protected constructor and add their own
 * scope fields. Jackson writes the concrete class name as MINIMAL_CLASS type info, so a serialized
 * result can be read back as the right subclass.
 */
package com.melnevo.index.admin.instance_comparison.comparison;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Base class for all instance comparison results.
 */
@ExportToTypeScript
@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS)
public abstract class InstanceComparisonResultBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Static fields where chosen for all (De)Serialization properties fields. */
	protected static final String CONTRIBUTOR_PROPERTY = "contributor";
	protected static final String ONLY_IN_LOCAL_INSTANCE_PROPERTY = "onlyInLocalInstance";
	protected static final String ONLY_IN_REMOTE_INSTANCE_PROPERTY = "onlyInRemoteInstance";
	protected static final String DIFFS_PROPERTY = "diffs";

	/** Contributor for the comparison. */
	@JsonProperty(CONTRIBUTOR_PROPERTY)
	private final String contributor;

	@JsonProperty(ONLY_IN_LOCAL_INSTANCE_PROPERTY)
	protected final List<InstanceComparisonDiffEntry> onlyInLocalInstance;

	@JsonProperty(ONLY_IN_REMOTE_INSTANCE_PROPERTY)
	protected final List<InstanceComparisonDiffEntry> onlyInRemoteInstance;

	/** Different objects compared, but not the same. */
	@JsonProperty(DIFFS_PROPERTY)
	protected final List<InstanceComparisonDiffEntry> diffs;

	/**
	 * Stores the lists as given, with no copying or null checks; isEmpty dereferences all three
	 * lists, so a null for any of them makes isEmpty throw a NullPointerException.
	 */
	protected InstanceComparisonResultBase(String contributor, List<InstanceComparisonDiffEntry> onlyInLocalInstance,
			List<InstanceComparisonDiffEntry> onlyInRemoteInstance, List<InstanceComparisonDiffEntry> diffs) {
		this.contributor = contributor;
		this.onlyInLocalInstance = onlyInLocalInstance;
		this.onlyInRemoteInstance = onlyInRemoteInstance;
		this.diffs = diffs;
	}

	public String getContributor() {
		return contributor;
	}

	public List<InstanceComparisonDiffEntry> getOnlyInLocalInstance() {
		return onlyInLocalInstance;
	}

	public List<InstanceComparisonDiffEntry> getOnlyInRemoteInstance() {
		return onlyInRemoteInstance;
	}

	public List<InstanceComparisonDiffEntry> getDiffs() {
		return diffs;
	}

	/** Returns whether no differences at all were found. */
	public boolean isEmpty() {
		// True only when all three lists are empty; for example, zero local-only entries, zero
		// remote-only entries and one diff entry is not empty.
		return onlyInLocalInstance.isEmpty() && onlyInRemoteInstance.isEmpty() && diffs.isEmpty();
	}

}
