package com.melnevo.core.authenticate.bitbucket.util;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.PairList;

/** The diff of a pull request of the Bitbucket Server REST API. */
public class BitbucketPullRequestDiffs {

	/** Segment type of unchanged lines. */
	private static final String CONTEXT_SEGMENT = "CONTEXT";

	/** The diffs of all changed files. */
	public static class PullRequestDiffs {

		/** The diffs by file. */
		@JsonProperty("diffs")
		private List<FileDiff> diffs = new ArrayList<>();

		/**
		 * Returns for each file (path in the new version) the line ranges (first and
		 * last line, both inclusive) of the new version that are shown in the diff.
		 */
		public Map<String, PairList<Integer, Integer>> getPathToDiffRightSideRangesMap() {
			Map<String, PairList<Integer, Integer>> result = new HashMap<>();
			for (FileDiff diff : getDiffs()) {
				String path = diff.getDestinationPath();
				// Deleted files have no destination and are skipped, so keys are always paths in
				// the new version.
				if (path == null) {
					continue;
				}
				// A file appearing twice shares one list. A file whose hunks are all empty still
				// gets an empty list.
				PairList<Integer, Integer> ranges = result.computeIfAbsent(path, key -> new PairList<>());
				for (Hunk hunk : diff.getHunks()) {
					// Hunks with span 0 add no range, since they have no lines in the new version.
					if (hunk.destinationSpan > 0) {
						ranges.add(hunk.destinationLine, hunk.destinationLine + hunk.destinationSpan - 1);
					}
				}
			}
			return result;
		}

		/**
		 * Returns for each file (path in the new version) a map from the line in the
		 * new version to the line in the old version for all unchanged (context) lines
		 * of the diff.
		 */
		public Map<String, Map<Integer, Integer>> getPathToDiffContextLinesMap() {
			Map<String, Map<Integer, Integer>> result = new HashMap<>();
			for (FileDiff diff : getDiffs()) {
				String path = diff.getDestinationPath();
				if (path == null) {
					continue;
				}
				Map<Integer, Integer> contextLines = result.computeIfAbsent(path, key -> new HashMap<>());
				for (Hunk hunk : diff.getHunks()) {
					for (Segment segment : hunk.getSegments()) {
						// Only unchanged lines map between versions; ADDED and REMOVED lines are
						// left out.
						if (!CONTEXT_SEGMENT.equals(segment.type)) {
							continue;
						}
						for (Line line : segment.getLines()) {
							// The key is the new line and the value is the old line. A repeated
							// new line keeps the last old line seen.
							contextLines.put(line.destination, line.source);
						}
					}
				}
			}
			return result;
		}

		private List<FileDiff> getDiffs() {
			// An explicit JSON null yields an empty list; the same holds for hunks, segments and
			// lines below.
			if (diffs == null) {
				return new ArrayList<>();
			}
			return diffs;
		}
	}

	/** The diff of one file. */
	private static class FileDiff {

		/** Path in the new version (null for deleted files). */
		@JsonProperty("destination")
		private BitbucketPullRequestChanges.PathInfo destination;

		/** The hunks. */
		@JsonProperty("hunks")
		private List<Hunk> hunks = new ArrayList<>();

		private String getDestinationPath() {
			return BitbucketPullRequestChanges.PathInfo.toString(destination);
		}

		private List<Hunk> getHunks() {
			if (hunks == null) {
				return new ArrayList<>();
			}
			return hunks;
		}
	}

	/** A hunk of a diff. */
	private static class Hunk {

		/** First line in the new version. */
		@JsonProperty("destinationLine")
		private int destinationLine;

		/** Number of lines in the new version. */
		@JsonProperty("destinationSpan")
		private int destinationSpan;

		/** The segments. */
		@JsonProperty("segments")
		private List<Segment> segments = new ArrayList<>();

		private List<Segment> getSegments() {
			if (segments == null) {
				return new ArrayList<>();
			}
			return segments;
		}
	}

	/** A segment of a hunk: consecutive lines of the same type. */
	private static class Segment {

		/** "ADDED", "REMOVED" or "CONTEXT". */
		@JsonProperty("type")
		private String type;

		/** The lines. */
		@JsonProperty("lines")
		private List<Line> lines = new ArrayList<>();

		private List<Line> getLines() {
			if (lines == null) {
				return new ArrayList<>();
			}
			return lines;
		}
	}

	/** A line of a segment. */
	private static class Line {

		/** Line in the old version. */
		@JsonProperty("source")
		private int source;

		/** Line in the new version. */
		@JsonProperty("destination")
		private int destination;
	}
}
