package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.gitlab.GitLabUtils;

import java.util.TreeMap;

/** Represents a GitLab change object */
public class GitLabChange {

	/** Old path of file. */
	@JsonProperty("old_path")
	private String oldPath;

	/** New path of file. */
	@JsonProperty("new_path")
	private String newPath;

	/** The diff between the oldPath and the newPath with surrounding changes. */
	@JsonProperty("diff")
	private String diff;

	/** Map that maps each line number in the new file to the one in the old file. Built lazily from the diff. */
	private TreeMap<Integer, Integer> parallelLinesMap;

	/**
	 * Returns the old line for the given new line of this change.
	 * 
	 * @param newLine The new line.
	 * @return The old line.
	 */
	public Integer getOldLine(int newLine) {
		// The map is built on first use and cached, so the diff is parsed at most once per change
		// object.
		if (parallelLinesMap == null) {
			parallelLinesMap = GitLabUtils.buildParallelLineMap(diff);
		}

		// lastKey throws if the map is empty, so this assumes the diff yields at least one mapped
		// line.
		int largestNewLine = parallelLinesMap.lastKey();

		if (newLine > largestNewLine) {
			// Just add the difference to the last mapped value
			int largestOldLine = parallelLinesMap.get(largestNewLine);
			// Lines past the last mapped one are assumed unchanged, so the offset carries over:
			// last mapping 50 to 47, new line 55 gives old line 52.
			return largestOldLine + (newLine - largestNewLine);
		}

		// Returns null for a new line inside the mapped range that has no entry, such as an added
		// line.
		return parallelLinesMap.get(newLine);
	}

	/** Returns if the diff is empty */
	public boolean isDiffEmpty() {
		// Throws if diff was never set, since the field is not null-checked.
		return diff.isEmpty();
	}

	/**
	 * Gets the old commit path
	 *
	 * @return oldPath
	 */
	public String getOldPath() {
		return oldPath;
	}

	/**
	 * Gets the new commit path
	 *
	 * @return newPath
	 */
	public String getNewPath() {
		return newPath;
	}

	@Override
	public String toString() {
		return "GitLabChange{" + "oldPath='" + oldPath + '\'' + ", newPath='" + newPath + '\'' + ", diff='" + diff
				+ '\'' + ", newToOldLineMap=" + parallelLinesMap + '}';
	}
}
