package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.TokenElementInfo;

import eu.cqse.check.framework.scanner.ELanguage;

/**
 * Stores the types declared in the changed files in the {@link TypeIndex} and the types that appeared or disappeared
 * in the {@link TypeDeltaIndex}.
 */
@ASolmeRioProcessor(description = "Synchronizes the types declared in the changed files into the type index.")
public class TypeIndexSynchronizer extends ContentIndexInputProcessorBase<Object> {

	/** The index of the declared types. */
	@ASolmeRioFieldParameter(parameter = "types", attribute = "rw-index", description = "The types declared per file.")
	public TypeIndex typeIndex;

	/** The index of the changed types. */
	@ASolmeRioFieldParameter(parameter = "type-delta", attribute = "rw-index", description = "The types added or removed by the latest update.")
	public TypeDeltaIndex typeDeltaIndex;

	/**
	 * C/C++ only: whether type names that differ only in case are different types. If not, a type whose name only
	 * changed its case is neither reported as added nor as removed.
	 */
	@ASolmeRioFieldParameter(parameter = "perform-case-sensitive-header-resolution", attribute = "include", optional = true, description = "Whether C/C++ names are compared case-sensitively.")
	public boolean performCaseSensitiveHeaderResolution = true;

	@Override
	public Object process() throws SolmeRioException {
		List<String> allPaths = contentDelta.getAllKeysAsStrings();
		// Old types are collected from all delta paths, deleted ones included, before their
		// entries are removed.
		Set<String> oldTypes = new LinkedHashSet<>();
		for (List<String> types : typeIndex.getTypeNamesForFiles(allPaths)) {
			oldTypes.addAll(types);
		}
		// Changed files are removed as well and written again below with their current types.
		typeIndex.removeFiles(allPaths);

		List<String> changedPaths = contentDelta.getAddedOrChangedKeysAsStrings();
		Set<String> newTypes = new LinkedHashSet<>();
		boolean hasCpp = false;
		for (TokenElementInfo element : contentIndex.getValues(changedPaths)) {
			// an element without shallow entities (not parseable or filtered completely) declares no types
			if (element == null || element.getShallowEntitiesWithoutPreprocessorTokens() == null) {
				continue;
			}
			// A single changed C++ file is enough for the case option to apply.
			hasCpp |= element.getLanguage() == ELanguage.CPP;
			List<String> types = new ArrayList<>(TypeExtractionUtils.extractTypes(element).keySet());
			typeIndex.setTypesForFile(element.getUniformPath(), types);
			newTypes.addAll(types);
		}

		// Names are compared case-insensitively only when the option is off and a C++ file
		// changed; then old "Foo" and new "FOO" are neither added nor removed.
		boolean caseSensitive = performCaseSensitiveHeaderResolution || !hasCpp;
		typeDeltaIndex.setDelta(difference(newTypes, oldTypes, caseSensitive),
				difference(oldTypes, newTypes, caseSensitive));
		return null;
	}

	/** Returns the names of the first set that are not in the second. */
	private static List<String> difference(Set<String> names, Set<String> otherNames, boolean caseSensitive) {
		Set<String> others;
		if (caseSensitive) {
			// A TreeSet is used because its contains() follows the comparator; a hash set would
			// ignore the case-insensitive order.
			others = new TreeSet<>();
		} else {
			others = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		}
		others.addAll(otherNames);
		List<String> result = new ArrayList<>();
		for (String name : names) {
			if (!others.contains(name)) {
				result.add(name);
			}
		}
		// Sorting makes the delta independent of file order.
		Collections.sort(result);
		return result;
	}
}
