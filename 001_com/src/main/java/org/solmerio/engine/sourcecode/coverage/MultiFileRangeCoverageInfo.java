package org.solmerio.engine.sourcecode.coverage;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import org.solmerio.lib.commons.collections.IntList;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The coverage of one test over many files: for each file (by path) the lines the test covered.
 */
public class MultiFileRangeCoverageInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The covered lines per file path. */
	@JsonProperty("coverage")
	private final Map<String, IntList> coverage = new TreeMap<>();

	/** The time the coverage was recorded or -1 if unknown. */
	@JsonProperty("timestamp")
	private long timestamp;

	/** Constructor for coverage without known timestamp. */
	public MultiFileRangeCoverageInfo() {
		// -1 marks the timestamp as unknown.
		this(-1);
	}

	/** Constructor. */
	@JsonCreator
	public MultiFileRangeCoverageInfo(@JsonProperty("timestamp") long timestamp) {
		this.timestamp = timestamp;
	}

	/** Adds covered lines of the file with the given path. */
	public void addLineCoverage(String path, IntList lines) {
		// The file gets an entry on first use, so even an empty lines argument creates one and
		// makes isEmpty return false.
		IntList existing = coverage.computeIfAbsent(path, key -> new IntList());
		for (int i = 0; i < lines.getSize(); i++) {
			existing.add(lines.get(i));
		}
	}

	/**
	 * Moves the coverage of the file with the old path to the new path (merging it with coverage
	 * already present there).
	 */
	public void changeFilePath(String oldPath, String newPath) {
		// Without this, the coverage of the path would be removed and then copied back into a
		// fresh list.
		if (oldPath.equals(newPath)) {
			return;
		}
		// The list is removed before it is added, so its lines are copied onto the new path's
		// list, if there is one. An unknown old path changes nothing.
		IntList lines = coverage.remove(oldPath);
		if (lines != null) {
			addLineCoverage(newPath, lines);
		}
	}

	/** Returns the covered lines per file path. */
	public Map<String, IntList> getCoverage() {
		// This is the live map, so changes made by callers change this info.
		return coverage;
	}

	/** Returns whether any coverage is contained. */
	public boolean isEmpty() {
		return coverage.isEmpty();
	}

	/** @see #timestamp */
	public long getTimestamp() {
		return timestamp;
	}

	/** @see #timestamp */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
