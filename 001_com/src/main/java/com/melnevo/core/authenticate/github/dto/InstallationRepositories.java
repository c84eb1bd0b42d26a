package com.melnevo.core.authenticate.github.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** The repositories a GitHub app installation can access. */
public class InstallationRepositories {

	/** Total number of repositories (over all pages). */
	@JsonProperty("total_count")
	private int totalCount;

	/** The repositories. */
	@JsonProperty("repositories")
	private List<InstallationRepository> repositories = new ArrayList<>();

	/** Constructor for deserialization. */
	public InstallationRepositories() {
	}

	/** Constructor. */
	public InstallationRepositories(List<InstallationRepository> repositories) {
		// The list is copied, so later changes to the caller's list do not show here. The total
		// count is the size of this list, as if every repository fit on one page.
		this.repositories = new ArrayList<>(repositories);
		this.totalCount = repositories.size();
	}

	/** @see #totalCount */
	public int getTotalCount() {
		return totalCount;
	}

	/** @see #repositories */
	public List<InstallationRepository> getRepositories() {
		// Jackson sets the field to null for an explicit JSON null. A fresh empty list is returned
		// then, so changes to it are not kept.
		if (repositories == null) {
			return new ArrayList<>();
		}
		return repositories;
	}

	/** Returns the repository with the given name (without owner, ignoring case). */
	public Optional<InstallationRepository> getRepositoryByName(String name) {
		// Entries without a name are skipped. If names differ only in case, the first in list
		// order wins. A null name finds nothing.
		return getRepositories().stream().filter(repository -> repository.getName() != null
				&& repository.getName().equalsIgnoreCase(name)).findFirst();
	}
}
