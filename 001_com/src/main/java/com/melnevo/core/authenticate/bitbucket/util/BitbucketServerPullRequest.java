package com.melnevo.core.authenticate.bitbucket.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Pull requests of the Bitbucket Server REST API. */
public class BitbucketServerPullRequest {

	/** A page of pull requests. */
	public static class PullRequests extends BitbucketPagination<PullRequest> {
		// the values are the pull requests
	}

	/** A pull request. */
	public static class PullRequest {

		/** ID of the pull request. */
		@JsonProperty("id")
		private long id;

		/** Version, needed for updates. */
		@JsonProperty("version")
		private int version;

		/** Title. */
		@JsonProperty("title")
		private String title;

		/** Description. */
		@JsonProperty("description")
		private String description;

		/** State: "OPEN", "MERGED" or "DECLINED". */
		@JsonProperty("state")
		private String state;

		/** The source branch. */
		@JsonProperty("fromRef")
		private Ref fromRef;

		/** The target branch. */
		@JsonProperty("toRef")
		private Ref toRef;

		/** The reviewers. */
		@JsonProperty("reviewers")
		private Reviewer[] reviewers = new Reviewer[0];

		/** @see #id */
		public long getId() {
			return id;
		}

		/** @see #version */
		public int getVersion() {
			// Pass this to BitbucketPullRequestDescription so the update is based on the version
			// that was read.
			return version;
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

		/** Returns the name of the source branch, e.g. "feature" for "refs/heads/feature". */
		public String getSourceBranchName() {
			// Null if the pull request has no source ref.
			return Ref.getBranchName(fromRef);
		}

		/** Returns the latest commit of the source branch. */
		public String getLatestSourceCommit() {
			// A pull request without a source ref gives null instead of failing.
			if (fromRef == null) {
				return null;
			}
			return fromRef.latestCommit;
		}

		/** Returns the name of the target branch. */
		public String getTargetBranchName() {
			return Ref.getBranchName(toRef);
		}

		/** Returns the key of the project of the source repository. */
		public String getSourceProjectKey() {
			return Ref.getProjectKey(fromRef);
		}

		/** Returns the key of the project of the target repository. */
		public String getTargetProjectKey() {
			return Ref.getProjectKey(toRef);
		}

		/** @see #reviewers */
		public Reviewer[] getReviewers() {
			// Never returns null. A JSON null for "reviewers" overrides the empty default, so it
			// is replaced here. The result can go straight into BitbucketPullRequestDescription.
			if (reviewers == null) {
				return new Reviewer[0];
			}
			return reviewers;
		}
	}

	/** A branch of a repository. */
	private static class Ref {

		/** Prefix of branch refs. */
		private static final String BRANCH_PREFIX = "refs/heads/";

		/** ID of the ref, e.g. "refs/heads/main". */
		@JsonProperty("id")
		private String id;

		/** Display name, e.g. "main". */
		@JsonProperty("displayId")
		private String displayId;

		/** The latest commit. */
		@JsonProperty("latestCommit")
		private String latestCommit;

		/** The repository. */
		@JsonProperty("repository")
		private Repository repository;

		/** Returns the branch name of the ref or null. */
		private static String getBranchName(Ref ref) {
			if (ref == null) {
				return null;
			}
			// Only refs under "refs/heads/" are cut, e.g. "refs/heads/feature/x" gives
			// "feature/x". Other refs fall back to the display name and then to the raw ID.
			if (ref.id != null && ref.id.startsWith(BRANCH_PREFIX)) {
				return ref.id.substring(BRANCH_PREFIX.length());
			}
			if (ref.displayId != null) {
				return ref.displayId;
			}
			return ref.id;
		}

		/** Returns the key of the project of the repository of the ref or null. */
		private static String getProjectKey(Ref ref) {
			// Null if any link of ref, repository and project is missing.
			if (ref == null || ref.repository == null || ref.repository.project == null) {
				return null;
			}
			return ref.repository.project.key;
		}
	}

	/** A repository. */
	private static class Repository {

		/** The project. */
		@JsonProperty("project")
		private Project project;
	}

	/** A project. */
	private static class Project {

		/** Key of the project. */
		@JsonProperty("key")
		private String key;
	}

	/** A reviewer of a pull request; sent back unchanged on updates. */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public static class Reviewer {

		/** The user. */
		@JsonProperty("user")
		private User user;

		/** Whether the reviewer approved. */
		@JsonProperty("approved")
		private Boolean approved;

		/** Review status. */
		@JsonProperty("status")
		private String status;
	}

	/** A user. */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private static class User {

		/** Login name of the user. */
		@JsonProperty("name")
		private String name;
	}

	/** Body of an update of the description of a pull request. */
	public static class BitbucketPullRequestDescription {

		/** ID of the pull request. */
		@JsonProperty("id")
		private final long id;

		/** The version the update is based on. */
		@JsonProperty("version")
		private final int version;

		/** The new description. */
		@JsonProperty("description")
		private final String description;

		/** The reviewers (the server removes reviewers missing here). */
		@JsonProperty("reviewers")
		private final Reviewer[] reviewers;

		/** Constructor. */
		public BitbucketPullRequestDescription(long id, int version, String description, Reviewer[] reviewers) {
			// Pass the reviewers of the loaded pull request unchanged (getReviewers()). Because
			// the server removes reviewers left out here, an empty array drops all of them.
			this.id = id;
			this.version = version;
			this.description = description;
			this.reviewers = reviewers;
		}
	}
}
