package org.solmerio.engine.index.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Global index of the projects of the instance, by project ID. Projects can also be referred to by
 * their name (alias).
 */
@Index(name = ProjectIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class ProjectIndex extends SerializationBasedValueIndexBase<ProjectInfo> implements IGlobalIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "projects";

	/** Constructor. */
	public ProjectIndex(IStore store) {
		super(store);
	}

	/** Returns the project of the given ID, without treating the ID as alias; {@code null} if unknown. */
	public ProjectInfo getProjectWithoutAliasResolution(String projectId) throws StorageException {
		// Looks up the key only; a project name is never tried here.
		return getValue(projectId);
	}

	/** Returns the project of the given ID or alias; {@code null} if unknown. */
	public ProjectInfo resolveProject(String projectIdOrAlias) throws StorageException {
		// IDs take precedence, so a text that is one project's ID and another project's name
		// resolves to the first.
		ProjectInfo project = getValue(projectIdOrAlias);
		if (project != null) {
			return project;
		}
		// A linear, case-sensitive scan over all projects. If names repeat, the first in entry
		// order wins.
		for (ProjectInfo candidate : getAllProjectInfos()) {
			if (projectIdOrAlias.equals(candidate.getName())) {
				return candidate;
			}
		}
		return null;
	}

	/** Returns the ID of the project of the given ID or alias; {@code null} if unknown. */
	public String resolveAlias(String projectIdOrAlias) throws StorageException {
		ProjectInfo project = resolveProject(projectIdOrAlias);
		if (project == null) {
			return null;
		}
		return project.getId();
	}

	/** Returns the readable name of the project of the given ID or alias; the given text if the project is unknown. */
	public String findProjectName(String projectIdOrAlias) throws StorageException {
		ProjectInfo project = resolveProject(projectIdOrAlias);
		if (project == null) {
			// Unknown projects fall back to the input, so callers always get a displayable string.
			return projectIdOrAlias;
		}
		return project.getName();
	}

	/** Returns all projects. */
	public List<ProjectInfo> getAllProjectInfos() throws StorageException {
		return new ArrayList<>(getAllEntries().extractSecondList());
	}

	/**
	 * Returns the IDs of the projects whose ID or alias matches one of the patterns. A pattern is a
	 * project ID or alias in which "*" stands for any text.
	 */
	public Set<String> resolvePatterns(Collection<String> patterns) throws StorageException {
		// Keeps first-match order, by pattern and then by project. A project matched by several
		// patterns is listed once.
		Set<String> result = new LinkedHashSet<>();
		// Null patterns give an empty set, not an exception.
		if (patterns == null) {
			return result;
		}
		List<ProjectInfo> projects = getAllProjectInfos();
		for (String pattern : patterns) {
			// matches() needs the whole ID or name to match: "ab" matches only "ab", while "a*"
			// also matches "abc".
			Pattern regex = Pattern.compile(toRegex(pattern));
			for (ProjectInfo project : projects) {
				if (regex.matcher(project.getId()).matches() || regex.matcher(project.getName()).matches()) {
					result.add(project.getId());
				}
			}
		}
		return result;
	}

	/** Turns a pattern with "*" wildcards into a regular expression. */
	private static String toRegex(String pattern) {
		List<String> quotedParts = new ArrayList<>();
		// The -1 limit keeps empty parts at both ends, so "*core*" becomes ["", "core", ""] and
		// then ".*\Qcore\E.*". Without it the trailing "*" would be lost. Quoting makes characters
		// such as "." literal.
		for (String part : pattern.split("\\*", -1)) {
			quotedParts.add(part.isEmpty() ? "" : Pattern.quote(part));
		}
		return String.join(".*", quotedParts);
	}
}
