package com.melnevo.index.testgap;

import com.google.common.annotations.VisibleForTesting;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The Class MethodInfo represents the information associated with a particular
 * method. Instances of this class can be reused for multiple methods that are
 * the same in different files.
 */
public class MethodInfo implements Serializable {

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/** Method name */
	private final String methodName;

	/** The creation timestamp of the method. */
	private final long creationTimestamp;

	/** The last change timestamp of the method. */
	private final long lastChangedTimestamp;

	/**
	 * The hash of the method's body used internally to determine whether the method
	 * has changed between two revisions.
	 */
	private final String hash;

	/** Determines if a method is trivial. */
	private boolean isTrivial;

	/** The commit at which this info was last updated. May be null. */
	private final CommitDescriptor lastInfoUpdateCommit;

	/** The cross-annotation keys associated with the method. */
	private final Set<String> crossAnnotationKeys;

	/**
	 * The method info references represented as a list of pairs containing the
	 * commit and the method key, which can be used to calculate previous method
	 * infos.
	 *
	 * In case there is more than one predecessor (i.e., two commits in different
	 * branches are modified in a merge commit) there are 2 possible predecessors of
	 * this method.
	 */
	private final PairList<CommitDescriptor, String> predecessorCommitsWithKeys;

	/**
	 * Use {@link #extractFirstPredecessorCommit} to get the predecessor
	 * corresponding to a method. This predecessor points to another method key, use
	 * {@link #extractPredecessorKeys()} to get the predecessor keys and use them to
	 * compute the other method info using the {@link MethodInfoIndex}. A merge can
	 * have two predecessors, use {@link #extractPredecessorInBranch(String)} to get
	 * the one within the same branch, else use the first one returned in a list.
	 */
	public MethodInfo(String methodName, long creationTimestamp, long lastChangedTimestamp, String hash,
			CommitDescriptor lastInfoUpdateCommit, PairList<CommitDescriptor, String> predecessorCommits,
			Set<String> crossAnnotationKeys) {
		// The list and set are stored as passed, not copied, so later changes by the caller (or
		// addPredecessor) are visible here and shift hashCode and equals.
		this.lastInfoUpdateCommit = lastInfoUpdateCommit;
		this.methodName = methodName;
		this.creationTimestamp = creationTimestamp;
		this.lastChangedTimestamp = lastChangedTimestamp;
		this.hash = hash;
		this.predecessorCommitsWithKeys = predecessorCommits;
		this.crossAnnotationKeys = crossAnnotationKeys;
	}

	/**
	 * Instantiates a new method info.
	 *
	 * @param methodName             the method name
	 * @param creationTimestamp      the creation timestamp
	 * @param lastChangedTimestamp   the last change timestamp
	 * @param hash                   the hash
	 * @param lastInfoUpdateCommit   the commit at which this info was last updated, may be null
	 * @param predecessorCommits     the predecessor commits
	 * @param crossAnnotationKeys    the cross-annotation keys
	 * @param isTrivial              determines if a method is trivial
	 */
	public MethodInfo(String methodName, long creationTimestamp, long lastChangedTimestamp, String hash,
			CommitDescriptor lastInfoUpdateCommit, PairList<CommitDescriptor, String> predecessorCommits,
			Set<String> crossAnnotationKeys, boolean isTrivial) {
		this(methodName, creationTimestamp, lastChangedTimestamp, hash, lastInfoUpdateCommit, predecessorCommits,
				crossAnnotationKeys);

		// Set after delegation because the delegated constructor leaves it false; isTrivial is not
		// part of equals or hashCode.
		this.isTrivial = isTrivial;
	}

	/** Constructor for tests */
	@VisibleForTesting
	public MethodInfo(String methodName, CommitDescriptor creationCommit) {
		this(methodName, creationCommit, "");
	}

	/**
	 * Creates a method info created at the given commit with only a dummy
	 * predecessor.
	 */
	public MethodInfo(String methodName, CommitDescriptor creationCommit, String hash) {
		// Creation, last change and info update all use the commit's timestamp, so isAddedMethod
		// and hadARealChangeSinceItsPredecessor both return true for such an info.
		this(methodName, creationCommit.getTimestamp(), creationCommit.getTimestamp(), hash, creationCommit,
				createPredecessorListWithOnlyOneDummyOnDummyBranch(), CollectionUtils.emptySet());
	}

	/** Creates a predecessor list containing only a dummy predecessor on a dummy branch. */
	private static PairList<CommitDescriptor, String> createPredecessorListWithOnlyOneDummyOnDummyBranch() {
		PairList<CommitDescriptor, String> predecessors = new PairList<>();
		// The dummy entry has a null key and timestamp 0, so isDummyCommit skips it in the extract
		// methods and in calculatePredecessors.
		addDummyPredecessor("dummy-branch-for-testing", predecessors);
		return predecessors;
	}

	/** Constructor with only one predecessor key. */
	public MethodInfo(String methodName, long creationTimestamp, long lastChangeTimestamp, String hash,
			CommitDescriptor lastInfoUpdateCommit, String predecessorKey, CommitDescriptor predecessor,
			Set<String> crossAnnotationKeys) {
		this(methodName, creationTimestamp, lastChangeTimestamp, hash, lastInfoUpdateCommit,
				zipPredecessors(predecessorKey, predecessor), crossAnnotationKeys);
	}

	/** Converts the predecessor parameters into a list of pairs. */
	private static PairList<CommitDescriptor, String> zipPredecessors(String predecessorKey,
			CommitDescriptor predecessor) {
		// A null key yields an empty list regardless of the commit; a non-null key with a null
		// commit yields a single pair whose commit is null.
		if (predecessorKey == null) {
			return new PairList<>();
		}
		return new PairList<>(Collections.singletonMap(predecessor, predecessorKey));
	}

	/** Creates a method info for ABAP-BW objects. */
	public static MethodInfo createMethodInfoForAbapBwObjects(long creationTimestamp, long lastChangedTimestamp) {
		// Hash, last update commit and predecessors are null, so serializeTo, isAddedMethod and
		// the predecessor extractors throw a NullPointerException on such an info.
		return new MethodInfo("", creationTimestamp, lastChangedTimestamp, null, null, null,
				CollectionUtils.emptySet());
	}

	/** Add an additional predecessor */
	MethodInfo addPredecessor(CommitDescriptor commit, String key) {
		// Mutates the shared predecessor list in place, which must therefore be modifiable; an
		// info reused for several methods sees the change everywhere.
		predecessorCommitsWithKeys.add(commit, key);
		return this;
	}

	/**
	 * @return list of predecessor commits of this method info
	 */
	public List<CommitDescriptor> extractPredecessorCommits() {
		return getPredecessorCommitsWithKeys().extractFirstList();
	}

	/**
	 * @return list of predecessor keys of this method info
	 */
	public List<String> extractPredecessorKeys() {
		return getPredecessorCommitsWithKeys().extractSecondList();
	}

	/**
	 * Return the first non-dummy predecessor / key on a specified branch, or null
	 * if there is none.
	 */
	public Pair<CommitDescriptor, String> extractPredecessorInBranch(String branchName) {
		// Takes the first match in list order; dummy entries on the same branch are skipped, so a
		// list holding only a dummy yields null.
		return getPredecessorCommitsWithKeys().stream().filter(
				predecessor -> predecessor.getFirst().getBranchName().equals(branchName) && !isDummyCommit(predecessor.getFirst()))
				.findFirst().orElse(null);
	}

	/**
	 * Adds a dummy predecessor (a commit with timestamp 0) on the given branch to
	 * the given predecessor list.
	 */
	public static void addDummyPredecessor(String branchName, PairList<CommitDescriptor, String> predecessorList) {
		// A null key is written as an empty string on serialization and read back as null.
		predecessorList.add(new CommitDescriptor(branchName, 0L), null);
	}

	/** Check if the commit is a dummy commit */
	public static boolean isDummyCommit(CommitDescriptor commit) {
		// Timestamp 0 marks a dummy, so a real commit with timestamp 0 would be treated as a dummy
		// as well.
		return commit.getTimestamp() == 0;
	}

	/** Get the first predecessor as a commit */
	public Optional<CommitDescriptor> extractFirstPredecessorCommit() {
		return extractPredecessorCommits().stream()
				.filter(commit -> !isDummyCommit(commit))
				.findFirst();
	}

	public String getHash() {
		return hash;
	}

	public String getMethodName() {
		return methodName;
	}

	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	public long getLastChangedTimestamp() {
		return lastChangedTimestamp;
	}

	/** The commit at which this info was last updated. May be null. */
	public CommitDescriptor getLastInfoUpdateCommit() {
		return lastInfoUpdateCommit;
	}

	public Set<String> getCrossAnnotationKeys() {
		return crossAnnotationKeys;
	}

	@Override
	public String toString() {
		return "MethodInfo [methodName=" + methodName + ", creationTimestamp=" + creationTimestamp + ", lastChangedTimestamp="
				+ lastChangedTimestamp + ", hash=" + hash + ", lastInfoUpdateCommit=" + lastInfoUpdateCommit + ", predecessorCommits="
				+ getPredecessorCommitsWithKeys() + ", crossAnnotationKeys=" + crossAnnotationKeys + "]";
	}

	@Override
	public int hashCode() {
		return Objects.hash(methodName, creationTimestamp, lastChangedTimestamp, hash, lastInfoUpdateCommit,
				getPredecessorCommitsWithKeys(), crossAnnotationKeys);
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof MethodInfo) {
			MethodInfo otherInfo = (MethodInfo) other;
			// Timestamps are boxed for Objects.equals; isTrivial is left out, so two infos
			// differing only in triviality are equal.
			return Objects.equals(methodName, otherInfo.methodName)
					&& Objects.equals(creationTimestamp, otherInfo.creationTimestamp)
					&& Objects.equals(lastChangedTimestamp, otherInfo.lastChangedTimestamp)
					&& Objects.equals(hash, otherInfo.hash)
					&& Objects.equals(lastInfoUpdateCommit, otherInfo.lastInfoUpdateCommit)
					&& Objects.equals(getPredecessorCommitsWithKeys(), otherInfo.getPredecessorCommitsWithKeys())
					&& Objects.equals(crossAnnotationKeys, otherInfo.crossAnnotationKeys);
		}

		return false;
	}

	/** Serializes the object into the given stream in a compact format. */
	/* package */ void serializeTo(DataOutputStream dataStream) throws IOException {
		dataStream.writeLong(creationTimestamp);
		dataStream.writeLong(lastChangedTimestamp);

		// Requires a non-null update commit, hash and method name; writeUTF fails on null and on
		// strings longer than 65535 encoded bytes.
		dataStream.writeUTF(lastInfoUpdateCommit.getBranchName());
		dataStream.writeLong(lastInfoUpdateCommit.getTimestamp());
		dataStream.writeUTF(hash);
		dataStream.writeUTF(methodName);

		dataStream.writeInt(crossAnnotationKeys.size());
		for (String key : crossAnnotationKeys) {
			dataStream.writeUTF(key);
		}

		// Each predecessor is written key first, then branch and timestamp; deserializeFrom reads
		// in this exact order, so both must change together.
		dataStream.writeInt(getPredecessorCommitsWithKeys().size());
		for (Pair<CommitDescriptor, String> predecessorWithKey : getPredecessorCommitsWithKeys()) {
			dataStream.writeUTF(StringUtils.emptyIfNull(predecessorWithKey.getSecond()));
			dataStream.writeUTF(predecessorWithKey.getFirst().getBranchName());
			dataStream.writeLong(predecessorWithKey.getFirst().getTimestamp());
		}

		// Written last so the reader can take it after the predecessors; the field order here
		// defines the stored format.
		dataStream.writeBoolean(isTrivial());
	}

	/** De-serializes the object from the given stream. */
	/* package */ static MethodInfo deserializeFrom(DataInputStream dataStream) throws IOException {
		long creationTimestamp = dataStream.readLong();
		long lastChangedTimestamp = dataStream.readLong();

		// The stored update commit is read back here and becomes lastInfoUpdateCommit of the new
		// info.
		String creationCommitBranch = dataStream.readUTF();
		long creationCommitTimestamp = dataStream.readLong();
		CommitDescriptor creationCommit = new CommitDescriptor(creationCommitBranch, creationCommitTimestamp);
		String hash = dataStream.readUTF();
		String methodName = dataStream.readUTF();

		int crossAnnotationKeyCount = dataStream.readInt();
		Set<String> crossAnnotationKeys = new HashSet<>(crossAnnotationKeyCount);
		for (int i = 0; i < crossAnnotationKeyCount; i++) {
			crossAnnotationKeys.add(dataStream.readUTF());
		}

		int predecessorCount = dataStream.readInt();
		PairList<CommitDescriptor, String> predecessorCommits = new PairList<>(predecessorCount);
		for (int i = 0; i < predecessorCount; i++) {
			// Reverses emptyIfNull, so an empty stored key becomes null; a real empty key cannot
			// round-trip.
			String predecessorKey = StringUtils.nullIfEmpty(dataStream.readUTF());
			// Java evaluates arguments left to right, so the branch name is read before the
			// timestamp, matching the writer.
			predecessorCommits.add(new CommitDescriptor(dataStream.readUTF(), dataStream.readLong()), predecessorKey);
		}
		boolean isTrivial = dataStream.readBoolean();
		return new MethodInfo(methodName, creationTimestamp, lastChangedTimestamp, hash, creationCommit,
				predecessorCommits, crossAnnotationKeys, isTrivial);
	}

	public List<AssociatedMethodInfo> calculatePredecessors(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {

		List<AssociatedMethodInfo> result = new ArrayList<>();

		for (Pair<CommitDescriptor, String> predecessorWithKey : getPredecessorCommitsWithKeys()) {
			CommitDescriptor predecessorCommit = predecessorWithKey.getFirst();
			String predecessorKey = predecessorWithKey.getSecond();

			/* Dummy predecessors have no method info in the index. */
			if (isDummyCommit(predecessorCommit)) {
				continue;
			}

			MethodInfoIndex index = projectStorageSystem.openProjectIndex(MethodInfoIndex.class,
					HistoryAccessOption.readTimestamp(predecessorCommit.getBranchName(), predecessorCommit.getTimestamp()));
			String predecessorUniformPath = MethodInfoIndex.getUniformPath(predecessorKey);
			OffsetBasedRegion predecessorRegion = MethodInfoIndex.getRegion(predecessorKey);
			MethodInfo predecessorInfo = index.getMethodInfo(predecessorUniformPath, predecessorRegion);

			// Every non-dummy predecessor must exist in the index at its commit; otherwise the
			// assertion fails with the key and both commits.
			CCSMAssert.isNotNull(predecessorInfo,
					"Incorrect predecessor info for method " + this + " at " + lastInfoUpdateCommit + ": Predecessor "
							+ predecessorKey + " at " + predecessorCommit + " not found in index");

			result.add(new AssociatedMethodInfo(predecessorUniformPath, predecessorRegion, predecessorInfo));
		}

		return result;
	}

	/**
	 * Returns whether this MethodInfo's method had a real change after its
	 * predecessor
	 */
	public boolean hadARealChangeSinceItsPredecessor() {
		// True when the method was added, or when its last change happened at the commit this info
		// was last updated for, e.g. last changed 500 and update commit at 500.
		return isAddedMethod() || lastChangedTimestamp == getLastInfoUpdateCommit().getTimestamp();
	}

	/** Returns whether this MethodInfo's method is a newly added method */
	public boolean isAddedMethod() {
		// A null update commit throws here.
		return creationTimestamp == lastInfoUpdateCommit.getTimestamp();
	}

	/** Gets the predecessor commits with keys. */
	public PairList<CommitDescriptor, String> getPredecessorCommitsWithKeys() {
		return predecessorCommitsWithKeys;
	}

	/** Determines if a method is trivial. */
	public boolean isTrivial() {
		return isTrivial;
	}

	/** Sets if a method is trivial. */
	public void setTrivial(boolean isTrivial) {
		this.isTrivial = isTrivial;
	}

}
