package com.melnevo.index.usage_data;

import java.util.EnumSet;
import java.util.Set;

import eu.cqse.check.framework.scanner.ELanguage;

import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;

/** The number of projects and the languages, repositories and issue trackers they use. */
public class ProjectConfigurationOverview {

	/** The number of projects. */
	private final int numberOfProjects;

	/** The languages of the projects' analysis profiles. */
	private final Set<ELanguage> languages = EnumSet.noneOf(ELanguage.class);

	/** The kinds of repositories connected. */
	private final Set<ERepositoryConnector> repositories = EnumSet.noneOf(ERepositoryConnector.class);

	/** The kinds of issue trackers connected. */
	private final Set<EIssueTracker> issueTrackers = EnumSet.noneOf(EIssueTracker.class);

	/** Constructor */
	public ProjectConfigurationOverview(int numberOfProjects) {
		// The sets start empty and are filled only through their getters.
		this.numberOfProjects = numberOfProjects;
	}

	/** Returns the (modifiable) set of languages. */
	public Set<ELanguage> getLanguages() {
		// The live set is returned for callers to fill; EnumSet keeps elements in enum order
		// without duplicates.
		return languages;
	}

	/** Returns the (modifiable) set of repository kinds. */
	public Set<ERepositoryConnector> getRepositories() {
		return repositories;
	}

	/** Returns the (modifiable) set of issue tracker kinds. */
	public Set<EIssueTracker> getIssueTrackers() {
		return issueTrackers;
	}
}
