package com.melnevo.core.tfs;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Git pull requests of the Azure DevOps REST API. The base URL of the client
 * includes the project.
 */
public interface IPullRequestRestClient {

	/** Returns the active pull requests of the repository with the given name or ID. */
	@GET("_apis/git/repositories/{repositoryId}/pullrequests")
	Call<ValueList<PullRequest>> getPullRequests(@Path("repositoryId") String repositoryNameOrId);

	/** Returns the pull request with the given ID. */
	@GET("_apis/git/pullrequests/{pullRequestId}")
	Call<PullRequest> getPullRequest(@Path("pullRequestId") long pullRequestId);

	/** Adds a status to the pull request. */
	@POST("_apis/git/repositories/{repositoryId}/pullRequests/{pullRequestId}/statuses?api-version="
			+ TfsHttpConnection.PREVIEW_API_VERSION)
	Call<PullRequestStatus> createPullRequestStatus(@Path("repositoryId") String repositoryNameOrId,
			@Path("pullRequestId") int pullRequestId, @Body PullRequestStatus status);

	/** Updates the description of the pull request. */
	@PATCH("_apis/git/repositories/{repositoryId}/pullrequests/{pullRequestId}")
	Call<PullRequest> updatePullRequest(@Path("repositoryId") String repositoryNameOrId,
			@Path("pullRequestId") int pullRequestId, @Body PullRequestDescription description);

	/** Returns the comment threads of the pull request. */
	@GET("_apis/git/repositories/{repositoryId}/pullRequests/{pullRequestId}/threads")
	Call<ValueList<PullRequestThread>> getPullRequestThreads(@Path("repositoryId") String repositoryNameOrId,
			@Path("pullRequestId") int pullRequestId);

	/** Creates a comment thread on the pull request. */
	@POST("_apis/git/repositories/{repositoryId}/pullRequests/{pullRequestId}/threads")
	Call<PullRequestThread> createPullRequestThread(@Path("repositoryId") String repositoryNameOrId,
			@Path("pullRequestId") int pullRequestId, @Body PullRequestThread thread);

	/** Deletes a comment of a thread of the pull request. */
	@DELETE("_apis/git/repositories/{repositoryId}/pullRequests/{pullRequestId}/threads/{threadId}/comments/{commentId}")
	Call<Void> deletePullRequestComment(@Path("repositoryId") String repositoryNameOrId,
			@Path("pullRequestId") int pullRequestId, @Path("threadId") int threadId,
			@Path("commentId") int commentId);

	/** A pull request. */
	class PullRequest {

		/** Status of an open pull request. */
		public static final String STATUS_ACTIVE = "active";

		/** ID of the pull request. */
		@JsonProperty("pullRequestId")
		private int id;

		/** Status: "active", "abandoned" or "completed". */
		@JsonProperty("status")
		private String status;

		/** Title. */
		@JsonProperty("title")
		private String title;

		/** Description (markdown). */
		@JsonProperty("description")
		private String description;

		/** Source ref, e.g. "refs/heads/feature". */
		@JsonProperty("sourceRefName")
		private String sourceRefName;

		/** Target ref, e.g. "refs/heads/main". */
		@JsonProperty("targetRefName")
		private String targetRefName;

		/** The head commit of the source branch at the last merge. */
		@JsonProperty("lastMergeSourceCommit")
		private CommitReference lastMergeSourceCommit;

		/** @see #id */
		public int getId() {
			// 0 if the field is missing in the response.
			return id;
		}

		/** Returns whether the pull request is still open. */
		public boolean isActive() {
			// Any other status counts as not open, and so does a missing one (null).
			return STATUS_ACTIVE.equals(status);
		}

		/** @see #title */
		public String getTitle() {
			return title;
		}

		/** @see #description */
		public String getDescription() {
			return description;
		}

		/** @see #sourceRefName */
		public String getSourceBranch() {
			return sourceRefName;
		}

		/** @see #targetRefName */
		public String getTargetBranch() {
			return targetRefName;
		}

		/** Returns the ID of the last merged source commit or null if unknown. */
		public String getLastMergeSourceCommitId() {
			// null when the response has no lastMergeSourceCommit.
			if (lastMergeSourceCommit == null) {
				return null;
			}
			return lastMergeSourceCommit.commitId;
		}
	}

	/** Reference to a commit. */
	class CommitReference {

		/** The commit hash. */
		@JsonProperty("commitId")
		private String commitId;
	}

	/** Body of an update of the description of a pull request. */
	class PullRequestDescription {

		/** The new description. */
		@JsonProperty("description")
		private final String description;

		/** Constructor. */
		public PullRequestDescription(String description) {
			this.description = description;
		}
	}

	/** A status of a pull request, e.g. a vote of a build. */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	class PullRequestStatus {

		/** State: "succeeded", "failed", "pending", "error" or "notApplicable". */
		@JsonProperty("state")
		private String state;

		/** Description shown to the user. */
		@JsonProperty("description")
		private String description;

		/** Context identifying the status. */
		@JsonProperty("context")
		private StatusContext context;

		/** URL the status links to. */
		@JsonProperty("targetUrl")
		private String targetUrl;

		/** Constructor for deserialization. */
		protected PullRequestStatus() {
		}

		/** Constructor. */
		public PullRequestStatus(String state, String description, StatusContext context, String targetUrl) {
			// With NON_NULL, arguments passed as null are left out of the request body instead of
			// being sent as null.
			this.state = state;
			this.description = description;
			this.context = context;
			this.targetUrl = targetUrl;
		}
	}

	/** Context (name and genre) of a {@link PullRequestStatus}. */
	class StatusContext {

		/** Name of the status. */
		@JsonProperty("name")
		private String name;

		/** Genre of the status. */
		@JsonProperty("genre")
		private String genre;

		/** Constructor for deserialization. */
		protected StatusContext() {
		}

		/** Constructor. */
		public StatusContext(String name, String genre) {
			this.name = name;
			this.genre = genre;
		}
	}

	/** A comment thread of a pull request. */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	class PullRequestThread {

		/** Status of a newly created thread. */
		private static final String STATUS_ACTIVE = "active";

		/** ID of the thread (0 for a new one). */
		@JsonProperty("id")
		private Integer id;

		/** Whether the thread was deleted. */
		@JsonProperty("isDeleted")
		private Boolean deleted;

		/** Status of the thread. */
		@JsonProperty("status")
		private String status;

		/** The file location the thread belongs to or null. */
		@JsonProperty("threadContext")
		private ThreadContext threadContext;

		/** The comments. */
		@JsonProperty("comments")
		private List<ThreadComment> comments = new ArrayList<>();

		/** Constructor for deserialization. */
		protected PullRequestThread() {
		}

		/** Creates a new active thread with a single comment on the given line of the file. */
		public PullRequestThread(String filePath, String content, int line) {
			// id and deleted stay null, so NON_NULL leaves them out of the body and the server
			// assigns them.
			this.status = STATUS_ACTIVE;
			this.threadContext = new ThreadContext(filePath, line);
			this.comments.add(new ThreadComment(content));
		}

		/** Returns the ID of the thread. */
		public int getId() {
			// id is an Integer so that it can be null and left out of a new thread. 0 stands for
			// an ID the server has not given yet.
			if (id == null) {
				return 0;
			}
			return id;
		}

		/** Returns whether the thread was deleted. */
		public boolean isDeleted() {
			// A missing field counts as not deleted.
			return Boolean.TRUE.equals(deleted);
		}

		/** @see #threadContext */
		public ThreadContext getThreadContext() {
			return threadContext;
		}

		/** @see #comments */
		public List<ThreadComment> getComments() {
			// A "comments": null in the response leaves the field null. The fresh list returned
			// then is not kept, so additions to it are lost.
			if (comments == null) {
				return new ArrayList<>();
			}
			return comments;
		}
	}

	/** The file location of a thread. */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	class ThreadContext {

		/** Path of the file, starting with a slash. */
		@JsonProperty("filePath")
		private String filePath;

		/** Start of the location in the new version of the file. */
		@JsonProperty("rightFileStart")
		private FilePosition rightFileStart;

		/** End of the location in the new version of the file. */
		@JsonProperty("rightFileEnd")
		private FilePosition rightFileEnd;

		/** Constructor for deserialization. */
		protected ThreadContext() {
		}

		/** Constructor for the whole given line of the new version of the file. */
		public ThreadContext(String filePath, int line) {
			// The path gets a leading slash if it has none, e.g. "src/A.java" becomes
			// "/src/A.java".
			if (filePath != null && !filePath.startsWith("/")) {
				filePath = "/" + filePath;
			}
			this.filePath = filePath;
			// Start and end are the same position, offset 1 of the line. Positions are 1-based, so
			// the line passed in must be 1-based too.
			this.rightFileStart = new FilePosition(line, 1);
			this.rightFileEnd = new FilePosition(line, 1);
		}

		/** @see #filePath */
		public String getFilePath() {
			return filePath;
		}
	}

	/** A position in a file (1-based). */
	class FilePosition {

		/** The line. */
		@JsonProperty("line")
		private int line;

		/** The offset in the line. */
		@JsonProperty("offset")
		private int offset;

		/** Constructor for deserialization. */
		protected FilePosition() {
		}

		/** Constructor. */
		public FilePosition(int line, int offset) {
			this.line = line;
			this.offset = offset;
		}
	}

	/** A comment of a thread. */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	class ThreadComment {

		/** Type of a comment written as text. */
		private static final String COMMENT_TYPE_TEXT = "text";

		/** ID of the comment within the thread. */
		@JsonProperty("id")
		private Integer id;

		/** ID of the comment this answers, 0 for the first comment. */
		@JsonProperty("parentCommentId")
		private Integer parentCommentId;

		/** The text (markdown). */
		@JsonProperty("content")
		private String content;

		/** Type of the comment, e.g. "text" or "system". */
		@JsonProperty("commentType")
		private String commentType;

		/** Constructor for deserialization. */
		protected ThreadComment() {
		}

		/** Creates a new top-level text comment. */
		public ThreadComment(String content) {
			// parentCommentId 0 marks the first comment of a thread rather than an answer. id
			// stays null and is left out of the body.
			this.parentCommentId = 0;
			this.content = content;
			this.commentType = COMMENT_TYPE_TEXT;
		}

		/** Returns the ID of the comment. */
		public int getId() {
			// 0 when the response holds no ID.
			if (id == null) {
				return 0;
			}
			return id;
		}

		/** @see #content */
		public String getContent() {
			return content;
		}
	}
}
