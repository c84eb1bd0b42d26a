package com.melnevo.index.merge_request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Contains information about the merge base and the ancestors of a source commit.
 */
@ExportToTypeScript
public class MergeBaseInfo implements Serializable {

	/**
	 * Instances are stored in serialized form in MergeBaseCacheIndex, so changing the fields can
	 * make cached entries unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** The merge base. */
	@JsonProperty("mergeBase")
	private final CommitDescriptor mergeBase;

	/**
	 * The branch point revision, if it could be inferred.
	 */
	@JsonProperty("branchPoint")
	private final CommitDescriptor branchPoint;

	/**
	 * The oldest non merge ancestor of the source commit, if any.
	 */
	@JsonProperty("oldestNonMergeAncestorOfSource")
	private final ParentedCommitDescriptor oldestNonMergeAncestorOfSource;

	/**
	 * Includes all ancestors and the source commit, sorted by timestamp.
	 */
	@JsonProperty("ancestorsOfSource")
	private final List<ParentedCommitDescriptor> ancestorsOfSource;

	/** Constructor */
	public MergeBaseInfo(CommitDescriptor mergeBase, CommitDescriptor branchPoint,
						 ParentedCommitDescriptor oldestNonMergeAncestorOfSource,
						 Collection<ParentedCommitDescriptor> ancestorsOfSource) {
		// The merge base is required, while the branch point and the oldest non-merge ancestor may
		// be null.
		this.mergeBase = Preconditions.checkNotNull(mergeBase);
		this.branchPoint = branchPoint;
		this.oldestNonMergeAncestorOfSource = oldestNonMergeAncestorOfSource;
		// Copies and sorts the input so later changes to the caller's collection do not affect it.
		// A null collection throws here.
		this.ancestorsOfSource = ancestorsOfSource.stream()
				.sorted(CommitDescriptor.BY_TIMESTAMP_COMPARATOR).collect(Collectors.toList());
	}

	/** Returns the merge base. */
	public CommitDescriptor getMergeBase() {
		return mergeBase;
	}

	/** The branch point revision, if it could be inferred. */
	public Optional<CommitDescriptor> getBranchPoint() {
		return Optional.ofNullable(branchPoint);
	}

	/**
	 * Includes all ancestors and the source commit, sorted by timestamp.
	 */
	public List<ParentedCommitDescriptor> getAncestorsOfSource() {
		// A read-only view over the already sorted copy.
		return Collections.unmodifiableList(ancestorsOfSource);
	}

	/**
	 * The oldest non merge ancestor of the source commit, if any.
	 */
	public Optional<ParentedCommitDescriptor> getOldestNonMergeAncestorOfSource() {
		return Optional.ofNullable(oldestNonMergeAncestorOfSource);
	}

	/** The ancestors of the source, without merge commits that have parents outside of the ancestors. */
	public List<CommitDescriptor> getRelevantCommits() {
		// A set gives constant-time membership checks for the parent lookups below.
		Set<CommitDescriptor> ancestorSet = new HashSet<>(ancestorsOfSource);
		// Keeps the timestamp order of ancestorsOfSource.
		return ancestorsOfSource.stream()
				.filter(commit -> isRelevantCommit(commit, ancestorSet))
				.collect(Collectors.toList());
	}

	/** Whether the commit is no merge commit or all of its parents are among the given ancestors. */
	private static boolean isRelevantCommit(ParentedCommitDescriptor commit, Set<CommitDescriptor> ancestorSet) {
		// A merge commit is dropped if any parent lies outside the ancestors. For example, merge M
		// with parents A and X is dropped when X is not an ancestor. Non-merge commits are always
		// kept.
		return !commit.isMergeCommit() || ancestorSet.containsAll(commit.getParentCommits());
	}

}
