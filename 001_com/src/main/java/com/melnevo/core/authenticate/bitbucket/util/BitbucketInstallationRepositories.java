package com.melnevo.core.authenticate.bitbucket.util;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * Repositories as returned by the Bitbucket REST APIs (Cloud and Server), e.g.
 * the repositories an app installation can access.
 */
public class BitbucketInstallationRepositories {

	/** Name of the HTTP clone link of Bitbucket Cloud. */
	private static final String HTTPS_CLONE_LINK = "https";

	/** Name of the HTTP clone link of Bitbucket Server. */
	private static final String HTTP_CLONE_LINK = "http";

	/** The repositories. */
	@JsonProperty("values")
	private List<InstallationRepository> values = new ArrayList<>();

	/** URL of the next page or null (Bitbucket Cloud). */
	@JsonProperty("next")
	private String next;

	/** Constructor for deserialization. */
	public BitbucketInstallationRepositories() {
	}

	/** Constructor. */
	public BitbucketInstallationRepositories(List<InstallationRepository> values) {
		// Copies the given list, so later changes to the caller's list do not affect this object.
		// A null list throws.
		this.values = new ArrayList<>(values);
	}

	/** @see #values */
	public List<InstallationRepository> getValues() {
		// An explicit JSON null leaves values null. A fresh empty list is returned then, and
		// changes to it are not kept.
		if (values == null) {
			return new ArrayList<>();
		}
		// Otherwise this is the stored list itself, not a copy.
		return values;
	}

	/** @see #next */
	public String getNext() {
		return next;
	}

	/** Returns the repository with the given slug (or name), ignoring case. */
	public Optional<InstallationRepository> getRepositoryByName(String name) {
		// Within each repository the slug is tested before the name, and the first match in list
		// order wins. The given name must not be null.
		return getValues().stream().filter(repository -> name.equalsIgnoreCase(repository.slug)
				|| name.equalsIgnoreCase(repository.name)).findFirst();
	}

	/** A repository. */
	public static class InstallationRepository {

		/** Slug of the repository (as used in URLs). */
		@JsonProperty("slug")
		private String slug;

		/** Name of the repository. */
		@JsonProperty("name")
		private String name;

		/** Full name, e.g. "team/repository" (Bitbucket Cloud only). */
		@JsonProperty("full_name")
		private String fullName;

		/** The links of the repository. */
		@JsonProperty("links")
		private Links links;

		/** @see #slug */
		public String getSlug() {
			return slug;
		}

		/** @see #name */
		public String getName() {
			return name;
		}

		/** @see #fullName */
		public String getFullName() {
			return fullName;
		}

		/** Returns the URL to clone the repository via HTTP(S), if there is one. */
		public Optional<String> getCloneUrl() {
			// No links or no clone array means no URL rather than an exception.
			if (links == null || links.clone == null) {
				return Optional.empty();
			}
			// Takes the first link named "https" (Cloud) or "http" (Server), in the server's order
			// and ignoring case. Links such as "ssh" are never chosen.
			return Arrays.stream(links.clone)
					.filter(link -> HTTPS_CLONE_LINK.equalsIgnoreCase(link.name)
							|| HTTP_CLONE_LINK.equalsIgnoreCase(link.name))
					.map(link -> link.href).findFirst();
		}
	}

	/** Links of a repository. */
	private static class Links {

		/** The clone links. */
		@JsonProperty("clone")
		private Link[] clone;
	}

	/** A named link. */
	private static class Link {

		/** Name of the link, e.g. "https" or "ssh". */
		@JsonProperty("name")
		private String name;

		/** The URL. */
		@JsonProperty("href")
		private String href;
	}
}
