package org.solmerio.engine.persistence.store.branched;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Base class of branching layers that keep a {@link BranchCommitInfo} per commit in the raw
 * store. The raw store holds these kinds of entries:
 * <ul>
 * <li>commit infos under {@link #COMMIT_KEY_PREFIX} + commit name,</li>
 * <li>the head commit name of each branch under {@link #HEAD_COMMIT_KEY_PREFIX} + branch name,</li>
 * <li>values stored by reference under {@link #DATA_KEY_PREFIX} + reference,</li>
 * <li>the data of each commit under commit name + {@link #COMMIT_KEY_SEPARATOR} + key.</li>
 * </ul>
 * A commit name is the UTF-8 branch name, the byte 1 and the timestamp as 16 hex digits, so
 * commit names of a branch sort by timestamp. Branch names must not contain the bytes 0 and 1.
 */
public abstract class BranchCommitInfoBasedBranchingLayerBase implements IBranchingLayer {

	/** Prefix of commit info keys. */
	public static final byte[] COMMIT_KEY_PREFIX = { 0, 'C' };

	/** Prefix of head pointer keys. */
	public static final byte[] HEAD_COMMIT_KEY_PREFIX = { 0, 'H' };

	/** Prefix of keys of values stored by reference. */
	public static final byte[] DATA_KEY_PREFIX = { 0, 'D' };

	/** Separates the commit name from the key in data entries of commits. */
	public static final byte[] COMMIT_KEY_SEPARATOR = { 0 };

	/** Separates branch name and timestamp in commit names. */
	private static final byte BRANCH_TIMESTAMP_SEPARATOR = 1;

	/** Number of hex digits of the timestamp in commit names. */
	private static final int TIMESTAMP_DIGITS = 16;

	/** The raw store. */
	protected final IStore rawStore;

	/** Constructor. */
	protected BranchCommitInfoBasedBranchingLayerBase(IStore rawStore) {
		this.rawStore = rawStore;
	}

	/** Creates the name of the commit of the branch at the timestamp (which must not be negative). */
	public static byte[] createCommitName(String branchName, long timestamp) {
		byte[] branch = branchPrefix(branchName);
		// Zero-padded hex keeps byte order equal to numeric order for non-negative timestamps. For
		// example, 255 gives 00000000000000ff, which sorts before 256 giving 0000000000000100.
		String digits = String.format("%016x", timestamp);
		byte[] result = Arrays.copyOf(branch, branch.length + TIMESTAMP_DIGITS);
		System.arraycopy(digits.getBytes(StandardCharsets.US_ASCII), 0, result, branch.length, TIMESTAMP_DIGITS);
		return result;
	}

	/** Parses a commit name into branch name and timestamp. */
	public static Pair<String, Long> parseCommitName(byte[] commitName) {
		// The timestamp has a fixed width of 16 digits, so the separator is found from the end.
		// For example, branch "main" gives a 21-byte name with the separator at index 4.
		int separator = commitName.length - TIMESTAMP_DIGITS - 1;
		if (separator < 0 || commitName[separator] != BRANCH_TIMESTAMP_SEPARATOR) {
			throw new IllegalArgumentException("Invalid commit name: " + Arrays.toString(commitName));
		}
		String branchName = new String(commitName, 0, separator, StandardCharsets.UTF_8);
		String digits = new String(commitName, separator + 1, TIMESTAMP_DIGITS, StandardCharsets.US_ASCII);
		// Unsigned parsing accepts all 16 hex digits, including values whose top bit is set.
		return new Pair<>(branchName, Long.parseUnsignedLong(digits, 16));
	}

	/** Returns the key of the commit info of the commit. */
	public static byte[] commitKey(byte[] commitName) {
		return concat(COMMIT_KEY_PREFIX, commitName);
	}

	/** Returns the commit name from a commit info key. */
	public static byte[] extractCommitNameFromCommitKey(byte[] commitKey) {
		// The prefix is not checked. The key must start with COMMIT_KEY_PREFIX.
		return Arrays.copyOfRange(commitKey, COMMIT_KEY_PREFIX.length, commitKey.length);
	}

	/** Parses a commit info key into branch name and timestamp. */
	public static Pair<String, Long> parseCommitKey(byte[] commitKey) {
		return parseCommitName(extractCommitNameFromCommitKey(commitKey));
	}

	/** Returns the key of the head pointer of the branch. */
	public static byte[] createHeadKey(String branchName) {
		return concat(HEAD_COMMIT_KEY_PREFIX, branchName.getBytes(StandardCharsets.UTF_8));
	}

	/** Returns the branch name from a head pointer key. */
	public static String extractBranchNameFromHeadKey(byte[] headKey) {
		// The prefix is not checked. The key must start with HEAD_COMMIT_KEY_PREFIX.
		return new String(headKey, HEAD_COMMIT_KEY_PREFIX.length, headKey.length - HEAD_COMMIT_KEY_PREFIX.length,
				StandardCharsets.UTF_8);
	}

	/** Reads the info of the head commit of the branch from the raw store, or null. */
	public static BranchCommitInfo readHeadCommit(String branchName, IStore rawStore) throws StorageException {
		byte[] headCommitName = rawStore.get(createHeadKey(branchName));
		if (headCommitName == null) {
			return null;
		}
		return readCommit(headCommitName, rawStore);
	}

	/** Reads the info of the commit from the raw store, or null. */
	protected static BranchCommitInfo readCommit(byte[] commitName, IStore rawStore) throws StorageException {
		return StorageUtils.deserialize(rawStore.get(commitKey(commitName)));
	}

	@Override
	public BranchCommitInfo readCommit(byte[] commitName) throws StorageException {
		return readCommit(commitName, rawStore);
	}

	@Override
	public List<byte[]> getCommitKeys() throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		// Only commit info keys match. Data keys start with a commit name, which cannot start with
		// byte 0 because branch names must not contain it.
		rawStore.scanKeys(COMMIT_KEY_PREFIX, new KeyCollectingCallback(keys));
		return keys;
	}

	@Override
	public List<byte[]> getCommitKeysForBranch(String branchName) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		// The branch prefix ends with the separator byte, so commits of branch "ab" do not match
		// branch "a".
		rawStore.scanKeys(concat(COMMIT_KEY_PREFIX, branchPrefix(branchName)), new KeyCollectingCallback(keys));
		return keys;
	}

	@Override
	public BranchCommitInfo getNewestCommitBeforeOrAt(String branchName, long timestamp) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		// The range runs from the branch prefix (inclusive) to the name at timestamp + 1
		// (exclusive). This covers exactly the commits at or before the timestamp.
		rawStore.scanKeys(commitKey(branchPrefix(branchName)), commitKey(createCommitName(branchName, timestamp + 1)),
				new KeyCollectingCallback(keys));
		if (keys.isEmpty()) {
			return null;
		}
		// Keys may arrive in any order from concurrent callbacks. After sorting, the last key is
		// the newest commit, because names of a branch sort by timestamp.
		keys.sort(Arrays::compareUnsigned);
		return readCommit(extractCommitNameFromCommitKey(keys.get(keys.size() - 1)));
	}

	/** Writes the commit info. */
	protected void writeCommit(BranchCommitInfo commitInfo) throws StorageException {
		rawStore.put(commitKey(commitInfo.getCommitName()), StorageUtils.serialize(commitInfo));
	}

	/**
	 * Creates the commit with the given parent (null for none) if it does not exist yet, seals
	 * the parent, and moves the head of the branch to the commit if it is the newest one.
	 * Returns the info of the (new or existing) commit.
	 */
	protected BranchCommitInfo createCommitIfMissing(byte[] commitName, byte[] parentCommitName)
			throws StorageException {
		// An existing commit is returned unchanged and the given parent is ignored, so repeated
		// calls are harmless.
		BranchCommitInfo existing = readCommit(commitName);
		if (existing != null) {
			return existing;
		}
		// A first commit has no predecessors and depth 0.
		byte[][] predecessors = new byte[0][];
		if (parentCommitName != null) {
			BranchCommitInfo parent = readCommit(parentCommitName);
			if (parent == null) {
				throw new StorageException("Parent commit does not exist: " + describe(parentCommitName));
			}
			// Predecessors are the parent followed by the parent's predecessors, nearest first.
			// For example, a parent P with [Q, R] gives [P, Q, R] and depth 3.
			byte[][] parentPredecessors = predecessorsOf(parent);
			predecessors = new byte[parentPredecessors.length + 1][];
			predecessors[0] = parent.getCommitName();
			System.arraycopy(parentPredecessors, 0, predecessors, 1, parentPredecessors.length);
			// The parent now has a child and must not change any more. It is written only if it is
			// not already sealed.
			if (parent.getStatus() != BranchCommitInfo.EStatus.SEALED) {
				writeCommit(parent.withStatus(BranchCommitInfo.EStatus.SEALED));
			}
		}
		BranchCommitInfo commitInfo = new BranchCommitInfo(commitName, parentCommitName, predecessors,
				predecessors.length, BranchCommitInfo.EStatus.UNSEALED);
		// The info is written before the head moves, so the head never points to a commit without
		// an info.
		writeCommit(commitInfo);

		Pair<String, Long> branchAndTimestamp = parseCommitName(commitName);
		byte[] headKey = createHeadKey(branchAndTimestamp.getFirst());
		byte[] head = rawStore.get(headKey);
		// The head only moves forward in time. Creating an older commit on a branch leaves its
		// head in place.
		if (head == null || parseCommitName(head).getSecond() < branchAndTimestamp.getSecond()) {
			rawStore.put(headKey, commitName);
		}
		return commitInfo;
	}

	/** Returns the visible predecessors of the commit, never null. */
	protected static byte[][] predecessorsOf(BranchCommitInfo commitInfo) {
		// Null predecessor arrays are read as empty, so callers can always take the length.
		if (commitInfo.getAllDeltaPredecessorCommitNames() == null) {
			return new byte[0][];
		}
		return commitInfo.getAllDeltaPredecessorCommitNames();
	}

	/** Returns a readable form of a commit name. */
	protected static String describe(byte[] commitName) {
		// Throws IllegalArgumentException for names not in commit name format.
		Pair<String, Long> parsed = parseCommitName(commitName);
		return parsed.getFirst() + "@" + parsed.getSecond();
	}

	/** Returns the prefix shared by all commit names of the branch. */
	private static byte[] branchPrefix(String branchName) {
		byte[] branch = branchName.getBytes(StandardCharsets.UTF_8);
		byte[] result = Arrays.copyOf(branch, branch.length + 1);
		result[branch.length] = BRANCH_TIMESTAMP_SEPARATOR;
		return result;
	}

	/** Concatenates two arrays. */
	protected static byte[] concat(byte[] first, byte[] second) {
		byte[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}
}
