package org.solmerio.engine.index.configuration.model.jira_connector;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Which information is added to Jira issues and into which custom fields (destinations) it goes. */
public class JiraIssueUpdateConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The kinds of information to add. */
	@JsonProperty("categories")
	private final Set<EJiraIssueUpdateCategory> categories = EnumSet.noneOf(EJiraIssueUpdateCategory.class);

	/** The names of the Jira fields to write to. */
	@JsonProperty("destinations")
	private final Set<String> destinations = new LinkedHashSet<>();

	/** @see #categories */
	public Set<EJiraIssueUpdateCategory> getCategories() {
		// Read-only view; there is no setter, so callers cannot change the categories through this
		// object.
		return Collections.unmodifiableSet(categories);
	}

	/** @see #destinations */
	public Set<String> getDestinations() {
		// Read-only view in insertion order; callers cannot add destinations through it.
		return Collections.unmodifiableSet(destinations);
	}
}
