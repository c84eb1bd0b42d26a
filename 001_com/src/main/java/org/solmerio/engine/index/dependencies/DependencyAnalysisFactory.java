package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import eu.cqse.check.framework.scanner.ELanguage;

/** Creates the language specific parts of the dependency analysis. */
public class DependencyAnalysisFactory {

	/** Extensions of C/C++ header files. */
	private static final Set<String> HEADER_EXTENSIONS = Set.of("h", "hh", "hpp", "hxx", "h++", "inl");

	/**
	 * Returns the strategy that maps used types to files. For C and C++, a type declared in header files is mapped to
	 * those headers only (as code depends on declarations); for other languages to all files declaring it. A file
	 * never depends on itself.
	 */
	public static IFileDependencyFilteringStrategy createTypeDependencyMappingStrategy(ELanguage language) {
		// Only ELanguage.CPP takes the header-preferring strategy. Every other language uses the
		// plain one.
		if (language == ELanguage.CPP) {
			return DependencyAnalysisFactory::filterPreferringHeaders;
		}
		return DependencyAnalysisFactory::filterOtherFiles;
	}

	private static Collection<String> filterOtherFiles(String path, Collection<String> candidateFiles) {
		List<String> result = new ArrayList<>(candidateFiles);
		// Removes only the first occurrence of the path. Callers pass candidates from a set, where
		// it occurs at most once.
		result.remove(path);
		return result;
	}

	private static Collection<String> filterPreferringHeaders(String path, Collection<String> candidateFiles) {
		List<String> others = new ArrayList<>(filterOtherFiles(path, candidateFiles));
		List<String> headers = new ArrayList<>();
		for (String file : others) {
			int dot = file.lastIndexOf('.');
			// The extension is what follows the last dot, compared case-insensitively. "a/B.HPP"
			// counts as a header, and "Makefile" has no dot and never does.
			if (dot >= 0 && HEADER_EXTENSIONS.contains(file.substring(dot + 1).toLowerCase(Locale.ROOT))) {
				headers.add(file);
			}
		}
		// Falls back to all other declaring files when none is a header, e.g. a type declared only
		// in a .cpp file.
		if (headers.isEmpty()) {
			return others;
		}
		return headers;
	}
}
