package com.melnevo.index.dashboard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index that stores a mapping of project names to dashboards that reference this project.
 * This information can be used by e.g. a dashboard widget to show all dashboards referencing the same
 * project configuration.
 *
 *
 * To store the mapping of a project to a (qualified) dashboard name it creates one entry with the key of form:
 * "<project-name>#!#<qualified-dashboard-name>".
 */
@Index(name = ProjectDashboardsMappingIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class ProjectDashboardsMappingIndex extends IndexBase implements IGlobalIndex {

	/** The index name. */
	protected static final String INDEX_NAME = "dashboard-project-mappings";

	/**
	 * The separator used between the project names and the qualified dashboard name of a key. We choose a not very
	 * common one here because our project names are arbitrarily to be chosen by the user, including dots, underscores, and dashes,
	 * and we assume the user might want to use all characters in project names.
	 */
	private static final String KEY_SEPARATOR = "#!#";

	/** Dummy value stored for every key, as only the keys carry information. */
	private static final byte[] DUMMY_VALUE = new byte[0];

	// Each key encodes one project-dashboard pair; only the keys hold data.
	public ProjectDashboardsMappingIndex(IStore store) {
		super(store);
	}

	/**
	 * Adds project-dashboard mappings for all projects inside a dashboard as described in the {@link SetMap}.
	 *
	 * @param dashboardNamesToProjects Mapping a qualified dashboard name to all projects it references.
	 */
	public void addProjectDashboardMappings(SetMap<String, String> dashboardNamesToProjects) throws StorageException {
		// Keys for all dashboards are collected first and written in one batch.
		List<String> keys = new ArrayList<>();
		for (Map.Entry<String, Set<String>> dashboardNameToProjects : dashboardNamesToProjects) {
			keys.addAll(getKeysForDashboardAndProjects(dashboardNameToProjects.getKey(), dashboardNameToProjects.getValue()));
		}
		storeKeysWithDummyValues(keys);
	}

	/** Stores the given keys in the store with a dummy byte array associated with every key. */
	private void storeKeysWithDummyValues(List<String> keys) throws StorageException {
		List<byte[]> values = new ArrayList<>();
		// Every key gets the same empty array, since values are never read.
		keys.forEach(key -> values.add(DUMMY_VALUE));
		store.putWithStrings(PairList.zip(keys, values));
	}

	/**
	 * Adds the mapping between projects and a dashboard. The mapping is stored with keys in the form of
	 * (project-name KEY_SEPARATOR dashboard-qualified-name) and no data associated with a particular key.
	 *
	 * @param qualifiedDashboardName the full name of the dashboard.
	 * @param projectsInDashboard set of all projects referenced by the dashboard.
	 */
	/* package */ void addProjectDashboardMappings(String qualifiedDashboardName, Set<String> projectsInDashboard) throws StorageException {
		List<String> keys = getKeysForDashboardAndProjects(qualifiedDashboardName, projectsInDashboard);
		storeKeysWithDummyValues(keys);
	}

	/** Convenience method to add the mapping for a single project name that is referenced by the given fullDashboardName. */
	/* package */ void addProjectDashboardMapping(String projectName, String fullDashboardName) throws StorageException {
		addProjectDashboardMappings(fullDashboardName, Collections.singleton(projectName));
	}

	/** Gets the qualified names of all dashboards that reference the given project as a set. */
	public Set<String> getDashboardsForProject(String project) throws StorageException {
		// The prefix includes the separator, so project "a" does not match keys of project "ab".
		List<byte[]> keysAsBytes = StorageUtils.listKeysStartingWith(project + KEY_SEPARATOR, store);
		return keysAsBytes.stream()
				.map(key -> extractDashboardFromKey(key, project))
				.collect(Collectors.toSet());
	}

	/**
	 * Converts <code>key</code> from a byte array to a string and extracts the dashboard name part from the
	 * <code>keyString</code>. The key has to use the KEY_SEPARATOR defined in this class to separate the
	 * project-name part from the dashboard-name part.
	 */
	private static String extractDashboardFromKey(byte[] key, String project) {
		String keyString = StringUtils.bytesToString(key);
		// Strips the project and separator, e.g. "p#!#alice/dash" with project "p" yields
		// "alice/dash".
		return keyString.substring(project.length() + KEY_SEPARATOR.length());
	}

	/** Removes the project-dashboard mappings of the given qualified dashboard name to the given projects. */
	/* package */ void removeMappings(String qualifiedDashboardName, Set<String> projects) throws StorageException {
		// Keys for projects that were never mapped are included; the outcome of removing such keys
		// rests on the store.
		store.removeWithStrings(getKeysForDashboardAndProjects(qualifiedDashboardName, projects));
	}

	/** Returns all keys of the index. */
	public List<String> listKeys() throws StorageException {
		return StorageUtils.listStringKeys(store);
	}

	/** Generates a list of keys for the store for the given dashboard and projects. */
	private static List<String> getKeysForDashboardAndProjects(String dashboardQualifiedName, Set<String> projects) {
		return CollectionUtils.map(projects, project -> buildKey(project, dashboardQualifiedName));
	}

	/** Generates a key for the store for the given project and dashboard (fullname). */
	private static String buildKey(String project, String dashboardQualifiedName) {
		// A project name that itself contains the separator would make keys ambiguous when split.
		return project + KEY_SEPARATOR + dashboardQualifiedName;
	}

	/** Removes all mappings associated with the given dashboard. */
	/* package */ void removeMappingsForDashboard(String qualifiedDashboardName) throws StorageException {
		// All keys are scanned because keys begin with the project name, so a prefix lookup by
		// dashboard name is not possible.
		List<String> dashboardKeys = StorageUtils.listStringKeys(store);
		store.removeWithStrings(dashboardKeys.stream()
				.filter(key -> key.endsWith(KEY_SEPARATOR + qualifiedDashboardName))
				.collect(Collectors.toList()));
	}
}
