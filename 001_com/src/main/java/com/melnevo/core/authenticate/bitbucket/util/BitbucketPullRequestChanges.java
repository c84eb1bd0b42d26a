package com.melnevo.core.authenticate.bitbucket.util;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Changed files of a pull request of the Bitbucket Server REST API. */
public class BitbucketPullRequestChanges {

	/** A page of changed files. */
	public static class PullRequestChanges extends BitbucketPagination<DiffPath> {

		/** Commit the changes start at. */
		@JsonProperty("fromHash")
		private String fromHash;

		/** Commit the changes end at. */
		@JsonProperty("toHash")
		private String toHash;

		/** @see #fromHash */
		public String getFromHash() {
			return fromHash;
		}

		/** @see #toHash */
		public String getToHash() {
			return toHash;
		}
	}

	/** A changed file. */
	public static class DiffPath {

		/** Path of the file in the new version. */
		@JsonProperty("path")
		private PathInfo path;

		/** Path of the file in the old version (only for moved or copied files). */
		@JsonProperty("srcPath")
		private PathInfo srcPath;

		/** Type of the change, e.g. "MODIFY" or "MOVE". */
		@JsonProperty("type")
		private String type;

		/** Returns the path of the file in the new version. */
		public String getPath() {
			// Null if the server sent no path.
			return PathInfo.toString(path);
		}

		/** Returns the path of the file in the old version, which is the path if the file was not moved. */
		public String getSrcPath() {
			// srcPath is only present for moved or copied files. Otherwise the new path is
			// returned, so a MODIFY of "a/B.java" gives "a/B.java" for both.
			if (srcPath == null) {
				return getPath();
			}
			return PathInfo.toString(srcPath);
		}

		/** @see #type */
		public String getType() {
			return type;
		}
	}

	/** A path as given by the server. */
	static class PathInfo {

		/** The full path. */
		@JsonProperty("toString")
		private String fullPath;

		/** Returns the full path of the given path info or null. */
		static String toString(PathInfo pathInfo) {
			// Null-tolerant so that missing paths in changes and diffs alike come out as null.
			if (pathInfo == null) {
				return null;
			}
			// The full path is read from the server's "toString" property, not from Java's
			// toString.
			return pathInfo.fullPath;
		}
	}
}
