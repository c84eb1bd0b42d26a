package org.solmerio.engine.index.repository.filesystem.multiversion;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Comparator;
import java.util.Objects;

import org.solmerio.engine.index.shared.RepositoryException;

/**
 * A commit of a multi-version file system repository: one revision directory below the input directory. The name of
 * the directory is {@code [branch@]timestamp}, where the timestamp is given in milliseconds since the epoch, as date
 * ({@code yyyy-MM-dd}) or as date and time ({@code yyyy-MM-dd_HH-mm-ss}), both in UTC. Directories without branch
 * part belong to the default branch.
 */
public class MultiVersionFileSystemCommit implements Comparable<MultiVersionFileSystemCommit> {

	/** Separates the branch name from the timestamp in the directory name. */
	public static final String BRANCH_SEPARATOR = "@";

	/** Format of directory timestamps given as date and time. */
	private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

	/** Orders by timestamp, then by branch and directory name. */
	private static final Comparator<MultiVersionFileSystemCommit> ORDER = Comparator
			.comparingLong(MultiVersionFileSystemCommit::getTimestamp)
			.thenComparing(MultiVersionFileSystemCommit::getBranchName)
			.thenComparing(MultiVersionFileSystemCommit::getDirectoryName);

	/** The name of the revision directory. */
	private final String directoryName;

	/** The branch of the revision. */
	private final String branchName;

	/** The timestamp of the revision. */
	private final long timestamp;

	/**
	 * Constructor.
	 *
	 * @throws RepositoryException if the directory name does not follow the {@code [branch@]timestamp} format
	 */
	public MultiVersionFileSystemCommit(String directoryName, String defaultBranchName) throws RepositoryException {
		this.directoryName = directoryName;
		// The last "@" splits the name, so branch names may contain "@": "feature@x@2020-01-01"
		// gives branch "feature@x".
		int separatorIndex = directoryName.lastIndexOf(BRANCH_SEPARATOR);
		String timestampPart = directoryName;
		if (separatorIndex < 0) {
			branchName = defaultBranchName;
		} else {
			branchName = directoryName.substring(0, separatorIndex);
			timestampPart = directoryName.substring(separatorIndex + 1);
			// A name like "@2020-01-01" is rejected. A trailing "@" leaves an empty timestamp,
			// which fails parsing below.
			if (branchName.isEmpty()) {
				throw new RepositoryException("Empty branch name in revision directory " + directoryName);
			}
		}
		timestamp = parseTimestamp(timestampPart, directoryName);
	}

	private static long parseTimestamp(String value, String directoryName) throws RepositoryException {
		// Digits only means milliseconds; no sign is accepted. Too many digits overflow long and
		// are reported as out of range.
		if (value.matches("\\d+")) {
			try {
				return Long.parseLong(value);
			} catch (NumberFormatException e) {
				throw new RepositoryException("Timestamp out of range in revision directory " + directoryName, e);
			}
		}
		try {
			// The length of 10 selects the date form. For example, "2020-01-02" is midnight UTC,
			// i.e. 1577923200000.
			if (value.length() == "yyyy-MM-dd".length()) {
				return LocalDate.parse(value).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
			}
			// Every other value must be a date and time; for example, "2020-01-01_12-00-00" gives
			// 1577880000000.
			return LocalDateTime.parse(value, DATE_TIME_FORMAT).toInstant(ZoneOffset.UTC).toEpochMilli();
		} catch (DateTimeParseException e) {
			throw new RepositoryException("Revision directory " + directoryName
					+ " is not named [branch@]timestamp (milliseconds, yyyy-MM-dd or yyyy-MM-dd_HH-mm-ss)", e);
		}
	}

	/** Returns the name of the revision directory. */
	public String getDirectoryName() {
		return directoryName;
	}

	/** Returns the branch of the revision. */
	public String getBranchName() {
		return branchName;
	}

	/** Returns the timestamp of the revision. */
	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public int compareTo(MultiVersionFileSystemCommit other) {
		// Ties on timestamp are broken by branch and then by directory name. For example,
		// "1577836800000" and "2020-01-01" on one branch still get a fixed order.
		return ORDER.compare(this, other);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof MultiVersionFileSystemCommit)) {
			return false;
		}
		MultiVersionFileSystemCommit otherCommit = (MultiVersionFileSystemCommit) other;
		// The directory name is part of equality, matching compareTo, so equal timestamps on one
		// branch stay distinct.
		return timestamp == otherCommit.timestamp && branchName.equals(otherCommit.branchName)
				&& directoryName.equals(otherCommit.directoryName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(directoryName, branchName, timestamp);
	}

	@Override
	public String toString() {
		return branchName + BRANCH_SEPARATOR + timestamp + " (" + directoryName + ")";
	}
}
