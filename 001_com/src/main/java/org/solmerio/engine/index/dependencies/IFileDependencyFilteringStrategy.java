package org.solmerio.engine.index.dependencies;

import java.util.Collection;

/** Decides on which of the files that declare a type a file depends when it uses the type. */
public interface IFileDependencyFilteringStrategy {

	/** Returns the files (among the candidates that declare a used type) the file at the path depends on. */
	Collection<String> filterDependencies(String path, Collection<String> candidateFiles);
}
