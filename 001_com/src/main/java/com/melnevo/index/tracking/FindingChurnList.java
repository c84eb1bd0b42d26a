/*
 * Keeps the tracked findings of one commit in five lists: added, in changed code, removed, added
 * in branch and removed in branch. The add methods grow these lists, and the getters hand out
 * unmodifiable views. registerFindingsRemovedInBranch appends branch findings to the
 * removed-in-branch list and drops findings with matching ids from the removed list. The static
 * aggregate drops nulls and duplicates, sorts by the inherited compareTo and folds the lists
 * pairwise with the instance aggregate. The instance aggregate merges findings by id and works out
 * new added, changed and removed id sets.
 */
package com.melnevo.index.tracking;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Aggregated information about tracked index findings.
 */
@ExportToTypeScript
@SuppressWarnings("AbbreviationAsWordInName")
public class FindingChurnList extends CommitAssociatedObjectBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/** List of added findings. */
	@JsonProperty("addedFindings")
	private List<TrackedFinding> addedFindings;

	/** List of findings that have been added in a branch. */
	@JsonProperty("findingsAddedInBranch")
	private List<TrackedFinding> findingsAddedInBranch = new ArrayList<>();

	/** List of findings in changed code. */
	@JsonProperty("findingsInChangedCode")
	private List<TrackedFinding> findingsInChangedCode;

	/** List of removed findings. */
	@JsonProperty("removedFindings")
	private List<TrackedFinding> removedFindings;

	/** List of findings that have been removed in a branch. */
	@JsonProperty("findingsRemovedInBranch")
	private List<TrackedFinding> findingsRemovedInBranch = new ArrayList<>();

	/** Constructor for deserialization. */
	@JsonCreator
	public FindingChurnList(@JsonProperty("commit") CommitDescriptor commit) {
		// The three lists start empty and mutable, so the add methods work on a freshly built
		// object; the two branch lists keep the empty ArrayLists from their field initializers.
		this(commit, new ArrayList<TrackedFinding>(), new ArrayList<TrackedFinding>(), new ArrayList<TrackedFinding>());
	}

	/**
	 * The branch lists are not set here and stay as the empty lists from their initializers. The
	 * given lists are stored as they are, so later add calls write into them.
	 */
	FindingChurnList(CommitDescriptor commit, List<TrackedFinding> addedFindings,
			List<TrackedFinding> findingsInChangedCode, List<TrackedFinding> removedFindings) {
		super(commit);
		this.addedFindings = addedFindings;
		this.findingsInChangedCode = findingsInChangedCode;
		this.removedFindings = removedFindings;
	}

	FindingChurnList(CommitDescriptor commit, List<TrackedFinding> addedFindings,
			List<TrackedFinding> findingsInChangedCode, List<TrackedFinding> removedFindings,
			List<TrackedFinding> findingsAddedInBranch, List<TrackedFinding> findingsRemovedInBranch) {
		super(commit);
		this.addedFindings = addedFindings;
		this.findingsInChangedCode = findingsInChangedCode;
		this.removedFindings = removedFindings;
		this.findingsAddedInBranch = findingsAddedInBranch;
		this.findingsRemovedInBranch = findingsRemovedInBranch;
	}

	/** @see #addedFindings */
	public UnmodifiableList<TrackedFinding> getAddedFindings() {
		return CollectionUtils.asUnmodifiable(addedFindings);
	}

	/** @see #addedFindings */
	private UnmodifiableSet<String> getAddedFindingIds() {
		// The ids are collected into a set, so findings that share an id count once; aggregate
		// uses these sets for its set arithmetic.
		return CollectionUtils.asUnmodifiable(CollectionUtils.mapToSet(addedFindings, TrackedFinding::getId));
	}

	/** @see #findingsAddedInBranch */
	public UnmodifiableList<TrackedFinding> getFindingsAddedInBranch() {
		return CollectionUtils.asUnmodifiable(findingsAddedInBranch);
	}

	/** @see #findingsInChangedCode */
	public UnmodifiableList<TrackedFinding> getFindingsInChangedCode() {
		return CollectionUtils.asUnmodifiable(findingsInChangedCode);
	}

	/** @see #findingsInChangedCode */
	private UnmodifiableSet<String> getFindingInChangedCodeIds() {
		return CollectionUtils.asUnmodifiable(CollectionUtils.mapToSet(findingsInChangedCode, TrackedFinding::getId));
	}

	/** @see #removedFindings */
	public UnmodifiableList<TrackedFinding> getRemovedFindings() {
		return CollectionUtils.asUnmodifiable(removedFindings);
	}

	/** @see #removedFindings */
	private UnmodifiableSet<String> getRemovedFindingIds() {
		return CollectionUtils.asUnmodifiable(CollectionUtils.mapToSet(removedFindings, TrackedFinding::getId));
	}

	/** @see #findingsRemovedInBranch */
	public UnmodifiableList<TrackedFinding> getFindingsRemovedInBranch() {
		return CollectionUtils.asUnmodifiable(findingsRemovedInBranch);
	}

	/** @see #addedFindings */
	public void addAddedFindings(Collection<TrackedFinding> findings) {
		addedFindings.addAll(findings);
	}

	/** @see #findingsInChangedCode */
	public void addFindingsInChangedCode(Collection<TrackedFinding> findings) {
		findingsInChangedCode.addAll(findings);
	}

	/** @see #removedFindings */
	public void addRemovedFinding(TrackedFinding finding) {
		removedFindings.add(finding);
	}

	/** @see #removedFindings */
	public void addRemovedFindings(Collection<TrackedFinding> findings) {
		removedFindings.addAll(findings);
	}

	/** @see #findingsAddedInBranch */
	public void addFindingsAddedInBranch(Collection<TrackedFinding> findings) {
		findingsAddedInBranch.addAll(findings);
	}

	@Override
	public String toString() {
		// Sections are written in a fixed order, and each one is written even when its list is
		// empty.
		StringBuilder builder = new StringBuilder();
		appendFindingsList(builder, addedFindings, "Added");
		appendFindingsList(builder, findingsInChangedCode, "Changed");
		appendFindingsList(builder, removedFindings, "Removed");
		appendFindingsList(builder, findingsAddedInBranch, "Added in branch");
		appendFindingsList(builder, findingsRemovedInBranch, "Removed in branch");
		return builder.toString();
	}

	private static void appendFindingsList(StringBuilder builder, Collection<TrackedFinding> findings, String name) {
		// For two added findings this writes "Added findings (2):" and then each finding on its
		// own line, indented by two spaces.
		builder.append(name + " findings (" + findings.size() + "):" + StringUtils.LINE_SEPARATOR);
		for (TrackedFinding finding : findings) {
			builder.append("  " + finding + StringUtils.LINE_SEPARATOR);
		}
	}

	/**
	 * Adds the first elements of the given pairs to {@link #findingsRemovedInBranch} and removes the findings whose
	 * ids match the second elements from {@link #removedFindings}.
	 *
	 * @param findingsTrackedFromBranch
	 *            pair list with first elements containing findings from the branch and second elements containing
	 *            findings that have been tracked from master.
	 */
	public void registerFindingsRemovedInBranch(PairList<TrackedFinding, TrackedFinding> findingsTrackedFromBranch) {
		// An empty pair list returns here, before the assertion below.
		if (findingsTrackedFromBranch.isEmpty()) {
			return;
		}
		// Only the first elements go to the branch list; the second elements serve only as ids to
		// filter out.
		findingsRemovedInBranch.addAll(findingsTrackedFromBranch.extractFirstList());
		Set<String> idsToRemove = new HashSet<>(
				CollectionUtils.map(findingsTrackedFromBranch.extractSecondList(), TrackedFinding::getId));
		int oldSize = removedFindings.size();
		// The field is reassigned to the filtered result instead of being changed in place.
		removedFindings = CollectionUtils.filter(removedFindings, finding -> !idsToRemove.contains(finding.getId()));
		// The number of dropped entries must equal the number of pairs. For example, three pairs
		// whose ids match only two removed findings drop two entries, and the assertion fails. Two
		// pairs sharing one id also collapse to a single entry in the id set.
		CCSMAssert.isTrue(findingsTrackedFromBranch.size() == (oldSize - removedFindings.size()), "Tried to remove non"
				+ "-existent element!");
	}

	/**
	 * Returns a map of all tracked findings.
	 */
	public Map<String, TrackedFinding> getAllFindings() {
		// Later puts overwrite earlier ones for the same id, so a finding in several lists ends up
		// as the entry from the last list written, which is the removed list.
		Map<String, TrackedFinding> allFindings = new HashMap<>();
		getAddedFindings().forEach(finding -> allFindings.put(finding.getId(), finding));
		getFindingsAddedInBranch().forEach(finding -> allFindings.put(finding.getId(), finding));
		getFindingsRemovedInBranch().forEach(finding -> allFindings.put(finding.getId(), finding));
		getFindingsInChangedCode().forEach(finding -> allFindings.put(finding.getId(), finding));
		getRemovedFindings().forEach(finding -> allFindings.put(finding.getId(), finding));
		return allFindings;
	}

	/** Sums up the given list of {@link FindingChurnList}. */
	public static Optional<FindingChurnList> aggregate(Collection<FindingChurnList> findingChurnLists) {
		// Empty input gives an empty Optional, and a single list is returned as it is. Sorting and
		// distinct are there for the strict-ascending assertion in the instance aggregate. Two
		// distinct lists that compare as equal would still fail that assertion.
		return findingChurnLists.stream()
				.filter(Objects::nonNull)
				.distinct()
				.sorted()
				.reduce(FindingChurnList::aggregate);
	}

	/**
	 * Aggregates the {@link FindingChurnList} with the given {@link FindingChurnList} by merging both lists and
	 * resolving duplicates.
	 */
	public FindingChurnList aggregate(FindingChurnList other) {
		// this must be the earlier list and other the later one. The set formulas below rely on
		// that order.
		CCSMAssert.isTrue(this.compareTo(other) < 0, "Sum of finding churn lists must be done in strictly ascending "
				+ "order defined by the compareTo function.");

		Map<String, TrackedFinding> trackedFindingsById = getAllFindings();
		// For an id found in both, the finding from the later list replaces the earlier one.
		trackedFindingsById.putAll(other.getAllFindings());

		Set<String> a1 = getAddedFindingIds();
		Set<String> c1 = getFindingInChangedCodeIds();
		Set<String> r1 = getRemovedFindingIds();

		Set<String> a2 = other.getAddedFindingIds();
		Set<String> c2 = other.getFindingInChangedCodeIds();
		Set<String> r2 = other.getRemovedFindingIds();

		// A finding counts as added if it was added earlier and not removed later, or added later.
		// With a1={x,y}, r2={y} and a2={z}, a3 is {x,z}.
		Set<String> a3 = CollectionUtils.unionSet(CollectionUtils.subtract(a1, r2), a2);
		// Findings changed later count only if they were not added earlier, since such findings
		// stay added. Earlier changes join them, and anything removed later is dropped. With
		// c1={p}, c2={q,x}, a1={x} and r2={p}, c3 is {q}.
		Set<String> c3 = CollectionUtils
				.subtract(CollectionUtils.unionSet(CollectionUtils.subtract(c2, a1), c1), r2);
		// A removal stands unless the other list added the same id. With r1={m}, a2={m}, r2={n,y}
		// and a1={y}, r3 is {n}: m was re-added later, and y was added and then removed.
		Set<String> r3 = CollectionUtils.unionSet(CollectionUtils.subtract(r1, a2), CollectionUtils.subtract(r2, a1));

		// The result takes the later commit. Its branch lists are not carried over and start
		// empty.
		return new FindingChurnList(other.getCommit(), resolveTrackedFindings(a3, trackedFindingsById),
				resolveTrackedFindings(c3, trackedFindingsById), resolveTrackedFindings(r3, trackedFindingsById));
	}

	private static List<TrackedFinding> resolveTrackedFindings(Set<String> findingIds,
			Map<String, TrackedFinding> trackedFindingsById) {
		// Every id comes from the lists whose findings filled the map, so each lookup finds a
		// finding. The list order follows the set's iteration order.
		return findingIds.stream().map(trackedFindingsById::get).collect(Collectors.toList());
	}
}
