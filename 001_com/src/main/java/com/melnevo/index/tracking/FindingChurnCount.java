package com.melnevo.index.tracking;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Aggregated {@link FindingChurnList} which contains the amount of added and
 * removed findings including findings added in branch and findings that are
 * existing in the code which has been changed.
 */
@ExportToTypeScript
@SuppressWarnings("AbbreviationAsWordInName")
public class FindingChurnCount extends CommitAssociatedObjectBase {

	private static final long serialVersionUID = 1L;
	/**
	 * The same constants name the fields and the creator parameters, so serialized and
	 * deserialized JSON keys always match. Renaming one changes the JSON and TypeScript property
	 * name.
	 */
	private static final String ADDED_FINDINGS_PROPERTY = "addedFindings";
	private static final String FINDINGS_ADDED_IN_BRANCH_PROPERTY = "findingsAddedInBranch";
	private static final String FINDINGS_IN_CHANGED_CODE_PROPERTY = "findingsInChangedCode";
	private static final String REMOVED_FINDINGS_PROPERTY = "removedFindings";
	private static final String FINDINGS_REMOVED_IN_BRANCH_PROPERTY = "findingsRemovedInBranch";

	/**
	 * Newly added findings.
	 */
	@JsonProperty(ADDED_FINDINGS_PROPERTY)
	private final int addedFindings;

	/**
	 * Findings added in branch.
	 */
	@JsonProperty(FINDINGS_ADDED_IN_BRANCH_PROPERTY)
	private final int findingsAddedInBranch;

	/**
	 * Findings in code that has changed.
	 */
	@JsonProperty(FINDINGS_IN_CHANGED_CODE_PROPERTY)
	private final int findingsInChangedCode;

	/**
	 * Removed findings.
	 */
	@JsonProperty(REMOVED_FINDINGS_PROPERTY)
	private final int removedFindings;

	/**
	 * Findings removed in branch.
	 */
	@JsonProperty(FINDINGS_REMOVED_IN_BRANCH_PROPERTY)
	private final int findingsRemovedInBranch;

	/** Constructor for deserialization. */
	@JsonCreator
	public FindingChurnCount(@JsonProperty("commit") CommitDescriptor commit,
			@JsonProperty(ADDED_FINDINGS_PROPERTY) int addedFindings,
			@JsonProperty(FINDINGS_ADDED_IN_BRANCH_PROPERTY) int findingsAddedInBranch,
			@JsonProperty(FINDINGS_IN_CHANGED_CODE_PROPERTY) int findingsInChangedCode,
			@JsonProperty(REMOVED_FINDINGS_PROPERTY) int removedFindings,
			@JsonProperty(FINDINGS_REMOVED_IN_BRANCH_PROPERTY) int findingsRemovedInBranch) {
		// The commit goes to the base class, which supplies the timestamp used by toString.
		super(commit);
		this.addedFindings = addedFindings;
		this.findingsAddedInBranch = findingsAddedInBranch;
		this.findingsInChangedCode = findingsInChangedCode;
		this.removedFindings = removedFindings;
		this.findingsRemovedInBranch = findingsRemovedInBranch;
	}

	/** Aggregates the given {@link FindingChurnList}. */
	public FindingChurnCount(FindingChurnList churnList) {
		super(churnList.getCommit());
		// Each count is the size of its list at construction time. Findings added to the list
		// afterwards do not change this object.
		addedFindings = churnList.getAddedFindings().size();
		findingsAddedInBranch = churnList.getFindingsAddedInBranch().size();
		findingsInChangedCode = churnList.getFindingsInChangedCode().size();
		removedFindings = churnList.getRemovedFindings().size();
		findingsRemovedInBranch = churnList.getFindingsRemovedInBranch().size();
	}

	/** @see #addedFindings */
	public int getAddedFindings() {
		return addedFindings;
	}

	/** @see #findingsAddedInBranch */
	public int getFindingsAddedInBranch() {
		return findingsAddedInBranch;
	}

	/** @see #findingsInChangedCode */
	public int getFindingsInChangedCode() {
		return findingsInChangedCode;
	}

	/** @see #removedFindings */
	public int getRemovedFindings() {
		return removedFindings;
	}

	/** @see #findingsRemovedInBranch */
	public int getFindingsRemovedInBranch() {
		return findingsRemovedInBranch;
	}

	/** Determines if the list contains at least one finding. */
	public boolean hasFindingsChurn() {
		// When built from a list, every count is a list size and so is never negative. The sum is
		// then above zero exactly when at least one list is non-empty. For example, 0, 0, 0, 0, 2
		// gives true.
		return (addedFindings + findingsAddedInBranch + findingsInChangedCode + removedFindings
				+ findingsRemovedInBranch) > 0;
	}

	@Override
	public String toString() {
		// Example output: "3 added, 0 added in branch, 1 in changed code, 2 removed, 0 removed in
		// branch @ " followed by the timestamp.
		return addedFindings + " added, " + findingsAddedInBranch + " added in branch, " + findingsInChangedCode
				+ " in changed code, " + removedFindings + " removed, " + findingsRemovedInBranch + " removed in branch"
				+ " @ " + getTimestamp();
	}
}
