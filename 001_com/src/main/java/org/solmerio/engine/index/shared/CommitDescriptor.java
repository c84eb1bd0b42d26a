package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Identifies a commit by the name of its branch and its timestamp. A timestamp of {@link Long#MAX_VALUE}
 * denotes the head (latest commit) of the branch.
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class CommitDescriptor implements Serializable, Comparable<CommitDescriptor> {

	private static final long serialVersionUID = 1L;

	/** Separator between the branch and the timestamp part of byte keys. */
	public static final byte[] SEPARATOR = { 0 };

	/** Separator between branch name and timestamp in the string representation. */
	private static final char STRING_SEPARATOR = ':';

	/** Text used for the timestamp of a head commit in the service call format. */
	private static final String HEAD_TIMESTAMP = "HEAD";

	/** Compares commits by their timestamp only. */
	public static final Comparator<CommitDescriptor> BY_TIMESTAMP_COMPARATOR = Comparator
			.comparingLong(CommitDescriptor::getTimestamp);

	/** The name of the branch. */
	@JsonProperty("branchName")
	private final String branchName;

	/** The timestamp of the commit. */
	@JsonProperty("timestamp")
	private final long timestamp;

	/** Constructor. */
	@JsonCreator
	public CommitDescriptor(@JsonProperty("branchName") String branchName, @JsonProperty("timestamp") long timestamp) {
		// Only the branch name is checked; any long is accepted as timestamp, and Long.MAX_VALUE
		// marks the head.
		this.branchName = Objects.requireNonNull(branchName, "branch name");
		this.timestamp = timestamp;
	}

	/** Copy constructor; keeps only branch name and timestamp of the given commit. */
	public CommitDescriptor(CommitDescriptor other) {
		this(other.getBranchName(), other.getTimestamp());
	}

	/** Returns the head commit of the given branch. */
	public static CommitDescriptor latestOnBranch(String branchName) {
		return new CommitDescriptor(branchName, Long.MAX_VALUE);
	}

	/** Returns the branch name. */
	public String getBranchName() {
		return branchName;
	}

	/** Returns the timestamp. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns whether this denotes the head (latest commit) of its branch. */
	public boolean isHeadCommit() {
		return timestamp == Long.MAX_VALUE;
	}

	/** Returns a descriptor on the same branch one millisecond before this one. */
	public CommitDescriptor cloneWithDecrementedTimestamp() {
		// Decrementing a head descriptor gives Long.MAX_VALUE - 1, which is no longer treated as
		// head.
		return new CommitDescriptor(branchName, timestamp - 1);
	}

	/**
	 * Returns the format used in service calls: branch name and timestamp separated by a colon, where
	 * the head commit uses "HEAD" as timestamp.
	 */
	public String toServiceCallFormat() {
		if (isHeadCommit()) {
			return branchName + STRING_SEPARATOR + HEAD_TIMESTAMP;
		}
		// For example "main:1500" for a normal commit, and "main:HEAD" for the head.
		return branchName + STRING_SEPARATOR + timestamp;
	}

	/** Returns the {@link #toServiceCallFormat() service call format}, URL-encoded for a query parameter. */
	public String toEncodedQueryParam() {
		return URLEncoder.encode(toServiceCallFormat(), StandardCharsets.UTF_8);
	}

	/** Returns the JSON form of this commit (an object with branch name and timestamp). */
	public String toJson() {
		try {
			// Writes a plain copy, so a subclass instance produces only branch name and timestamp.
			// Getters are not auto-detected, so only the annotated fields appear.
			return new ObjectMapper().writeValueAsString(new CommitDescriptor(branchName, timestamp));
		} catch (JsonProcessingException e) {
			throw new IllegalStateException("Could not serialize commit " + this, e);
		}
	}

	/**
	 * Parses the result of {@link #toString()} (also accepts {@link #toServiceCallFormat()}). The
	 * timestamp follows the last colon.
	 */
	public static CommitDescriptor fromStringRepresentation(String representation) {
		// The last colon is used, so a branch name that contains colons survives. For example
		// "feature:x:1500" gives branch "feature:x" and timestamp 1500. A head written by toString
		// ("main:9223372036854775807") also parses back to the head.
		int index = representation.lastIndexOf(STRING_SEPARATOR);
		if (index < 0) {
			throw new IllegalArgumentException("Not a commit representation: " + representation);
		}
		String branch = representation.substring(0, index);
		String timestampPart = representation.substring(index + 1);
		if (HEAD_TIMESTAMP.equals(timestampPart)) {
			return latestOnBranch(branch);
		}
		try {
			return new CommitDescriptor(branch, Long.parseLong(timestampPart));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Not a commit representation: " + representation, e);
		}
	}

	/**
	 * Returns a key of branch name and timestamp, which sorts by branch first and then by
	 * timestamp.
	 */
	public byte[] toBranchTimestampKey() {
		byte[] branch = branchBytes();
		// There is no separator; parsing relies on the timestamp always being the last eight
		// bytes.
		return ByteBuffer.allocate(branch.length + Long.BYTES).put(branch).put(timestampBytes(timestamp)).array();
	}

	/** Like {@link #toBranchTimestampKey()}, but with {@link #SEPARATOR} between branch and timestamp. */
	public byte[] toBranchTimestampKeyWithSeparator() {
		byte[] branch = branchBytes();
		// The zero byte ends the branch. For example "a" then zero sorts before "ab", so a branch
		// that is a prefix of another sorts wholly before it.
		return ByteBuffer.allocate(branch.length + SEPARATOR.length + Long.BYTES).put(branch).put(SEPARATOR)
				.put(timestampBytes(timestamp)).array();
	}

	/** Returns a key of timestamp and branch name, which sorts by timestamp first. */
	public byte[] toTimestampBranchKey() {
		byte[] branch = branchBytes();
		return ByteBuffer.allocate(Long.BYTES + branch.length).put(timestampBytes(timestamp)).put(branch).array();
	}

	/** Parses a key created by {@link #toBranchTimestampKey()}. */
	public static CommitDescriptor fromBranchTimestampKey(byte[] key) {
		checkKeyLength(key);
		// Everything before the last eight bytes is the branch. A key of exactly eight bytes gives
		// an empty branch name.
		int branchLength = key.length - Long.BYTES;
		return new CommitDescriptor(new String(key, 0, branchLength, StandardCharsets.UTF_8),
				timestampFromBytes(key, branchLength));
	}

	/** Parses a key created by {@link #toTimestampBranchKey()}. */
	public static CommitDescriptor fromTimestampBranchKey(byte[] key) {
		checkKeyLength(key);
		return new CommitDescriptor(new String(key, Long.BYTES, key.length - Long.BYTES, StandardCharsets.UTF_8),
				timestampFromBytes(key, 0));
	}

	private static void checkKeyLength(byte[] key) {
		// Fewer than eight bytes cannot hold a timestamp.
		if (key.length < Long.BYTES) {
			throw new IllegalArgumentException("Commit key too short: " + Arrays.toString(key));
		}
	}

	private byte[] branchBytes() {
		return branchName.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Big-endian bytes with flipped sign bit, so that the unsigned byte order of keys follows the
	 * order of timestamps.
	 */
	private static byte[] timestampBytes(long timestamp) {
		// Flipping the sign bit maps -1 to 0x7FFF...FF and 0 to 0x8000...00. Negative timestamps
		// therefore sort before positive ones in unsigned byte order, and the head
		// (Long.MAX_VALUE) becomes 0xFFFF...FF, the largest key.
		return ByteBuffer.allocate(Long.BYTES).putLong(timestamp ^ Long.MIN_VALUE).array();
	}

	private static long timestampFromBytes(byte[] key, int offset) {
		// Flipping the sign bit again restores the original timestamp.
		return ByteBuffer.wrap(key, offset, Long.BYTES).getLong() ^ Long.MIN_VALUE;
	}

	/** Orders by timestamp and then by branch name. */
	@Override
	public int compareTo(CommitDescriptor other) {
		// Timestamp comes first, unlike in the branch-timestamp key. This order is consistent with
		// equals.
		int result = Long.compare(timestamp, other.timestamp);
		if (result != 0) {
			return result;
		}
		return branchName.compareTo(other.branchName);
	}

	/** Two descriptors are equal if branch name and timestamp are (subclasses compare the same way). */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		// instanceof rather than a class check, so a subclass instance equals a base instance with
		// the same branch and timestamp.
		if (!(other instanceof CommitDescriptor)) {
			return false;
		}
		CommitDescriptor commit = (CommitDescriptor) other;
		return timestamp == commit.timestamp && branchName.equals(commit.branchName);
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals.
		return 31 * branchName.hashCode() + Long.hashCode(timestamp);
	}

	/** Returns branch name and timestamp separated by a colon; see {@link #fromStringRepresentation(String)}. */
	@Override
	public String toString() {
		return branchName + STRING_SEPARATOR + timestamp;
	}
}
