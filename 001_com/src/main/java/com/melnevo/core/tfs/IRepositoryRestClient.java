package com.melnevo.core.tfs;

import com.fasterxml.jackson.annotation.JsonProperty;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * Git repositories of the Azure DevOps REST API. The base URL of the client
 * includes the project.
 */
public interface IRepositoryRestClient {

	/** Returns the repository with the given name or ID. */
	@GET("_apis/git/repositories/{repositoryId}")
	Call<Repository> getRepository(@Path("repositoryId") String repositoryNameOrId);

	/** A Git repository. */
	class Repository {

		/** ID of the repository. */
		@JsonProperty("id")
		private String id;

		/** Name of the repository. */
		@JsonProperty("name")
		private String name;

		/** The clone URL. */
		@JsonProperty("remoteUrl")
		private String remoteUrl;

		/** The project containing the repository. */
		@JsonProperty("project")
		private ProjectReference project;

		/** @see #id */
		public String getId() {
			return id;
		}

		/** @see #name */
		public String getName() {
			return name;
		}

		/** @see #remoteUrl */
		public String getRemoteUrl() {
			return remoteUrl;
		}

		/** Returns the ID of the project containing the repository or null if unknown. */
		public String getProjectId() {
			// The server may leave out the project reference, so callers get null here rather than
			// a NullPointerException.
			if (project == null) {
				return null;
			}
			// The private field of the other nested class can be read directly because both
			// classes belong to the same interface.
			return project.id;
		}
	}

	/** Reference to a project. */
	class ProjectReference {

		/** ID of the project. */
		@JsonProperty("id")
		private String id;

		/** Name of the project. */
		@JsonProperty("name")
		private String name;
	}
}
