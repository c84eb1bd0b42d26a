package org.solmerio.engine.index.dependencies;

import java.util.Optional;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The modules (build units such as Maven or Gradle modules, .NET projects or npm packages) of the project: the
 * uniform path of each build descriptor mapped to the name of its module. The module of a file is the one whose
 * directory is the closest ancestor of the file.
 */
@Index(name = ProjectModuleIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class ProjectModuleIndex extends SerializationBasedValueIndexBase<String> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "project-modules";

	/** Constructor. */
	public ProjectModuleIndex(IStore store) {
		super(store);
	}

	/** Returns the directory of the module with the descriptor at the path ("" for the root directory). */
	public static String getModuleDirectory(String descriptorPath) {
		// "a/b/pom.xml" gives "a/b", and "pom.xml" gives "", the root directory.
		int slash = descriptorPath.lastIndexOf('/');
		if (slash < 0) {
			return "";
		}
		return descriptorPath.substring(0, slash);
	}

	/** Returns the name of the module that contains the file, if any. */
	public Optional<String> getModuleForPath(String uniformPath) throws StorageException {
		String bestDirectory = null;
		String bestModule = null;
		// Reads all module entries on every call.
		PairList<String, String> modules = getAllEntries();
		for (int i = 0; i < modules.size(); i++) {
			String directory = getModuleDirectory(modules.getFirst(i));
			// The trailing slash keeps directory "lib" from containing "library/x". The root
			// module contains every path.
			boolean contains = directory.isEmpty() || uniformPath.startsWith(directory + "/");
			// The longest containing directory wins, so nested modules take precedence. Among
			// equal lengths the first entry found is kept.
			if (contains && (bestDirectory == null || directory.length() > bestDirectory.length())) {
				bestDirectory = directory;
				bestModule = modules.getSecond(i);
			}
		}
		// Empty when no module directory contains the path.
		return Optional.ofNullable(bestModule);
	}
}
