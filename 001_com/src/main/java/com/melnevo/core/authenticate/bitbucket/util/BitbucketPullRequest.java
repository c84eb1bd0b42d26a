package com.melnevo.core.authenticate.bitbucket.util;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Pull requests of the Bitbucket Cloud REST API. */
public class BitbucketPullRequest {

	/** A page of pull requests. */
	public static class PullRequests {

		/** The pull requests. */
		@JsonProperty("values")
		private PullRequest[] values = new PullRequest[0];

		/** URL of the next page or null. */
		@JsonProperty("next")
		private String next;

		/** Constructor for deserialization. */
		public PullRequests() {
		}

		/** Constructor. */
		public PullRequests(PullRequest[] values) {
			// The array is stored as given, not copied.
			this.values = values;
		}

		/** @see #values */
		public PullRequest[] getValues() {
			// A JSON null for values yields an empty array, so callers can iterate without a null
			// check.
			if (values == null) {
				return new PullRequest[0];
			}
			return values;
		}

		/** @see #next */
		public String getNext() {
			return next;
		}
	}

	/** A pull request. */
	public static class PullRequest {

		/** ID of the pull request. */
		@JsonProperty("id")
		private long id;

		/** Title. */
		@JsonProperty("title")
		private String title;

		/** Description. */
		@JsonProperty("description")
		private String description;

		/** State: "OPEN", "MERGED", "DECLINED" or "SUPERSEDED". */
		@JsonProperty("state")
		private String state;

		/** Source branch and commit. */
		@JsonProperty("source")
		private Endpoint source;

		/** Target branch and commit. */
		@JsonProperty("destination")
		private Endpoint destination;

		/** @see #id */
		public long getId() {
			return id;
		}

		/** @see #title */
		public String getTitle() {
			return title;
		}

		/** @see #description */
		public String getDescription() {
			return description;
		}

		/** @see #state */
		public String getState() {
			return state;
		}

		/** Returns the (shortened) hash of the head commit of the source branch or null. */
		public String getHeadCommitHash() {
			// Missing source or commit gives null instead of an exception. The hash may be
			// shortened; getFullCommitHash expands it.
			if (source == null || source.commit == null) {
				return null;
			}
			return source.commit.hash;
		}

		/** Returns the name of the source branch or null. */
		public String getSourceBranchName() {
			// Missing source or branch gives null.
			if (source == null || source.branch == null) {
				return null;
			}
			return source.branch.name;
		}

		/** Returns the name of the target branch or null. */
		public String getTargetBranchName() {
			// Missing destination or branch gives null.
			if (destination == null || destination.branch == null) {
				return null;
			}
			return destination.branch.name;
		}
	}

	/** Source or target of a pull request. */
	private static class Endpoint {

		/** The branch. */
		@JsonProperty("branch")
		private Branch branch;

		/** The commit. */
		@JsonProperty("commit")
		private Commit commit;
	}

	/** A branch. */
	private static class Branch {

		/** Name of the branch. */
		@JsonProperty("name")
		private String name;
	}

	/** A commit. */
	public static class Commit {

		/** Hash of the commit. */
		@JsonProperty("hash")
		private String hash;

		/** @see #hash */
		public String getHash() {
			return hash;
		}
	}
}
