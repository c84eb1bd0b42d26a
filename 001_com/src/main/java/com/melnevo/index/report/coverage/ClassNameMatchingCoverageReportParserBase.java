package com.melnevo.index.report.coverage;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for coverage report parsers which cannot provide a path for the file in which a covered class resides. In
 * this case Melnevo matches the class name with the path names of the registered Uniform Search paths.
 */
public abstract class ClassNameMatchingCoverageReportParserBase extends CoverageReportParserBase {

	/**
	 * Maps from elementName of a type to the list of all uniform paths of the files which contain this type. Multiple
	 * paths might be available for the same type if a full qualified class name is not unique.
	 */
	private ListMap<String, String> typeFileLookupMap;

	@Override
	protected CoverageInfoRetriever createCoverageInfoRetriever() {
		// The flag passed here is the only difference from the retriever of the base class.
		return new CoverageInfoRetriever(true);
	}

	@Override
	protected Optional<String> resolvePath(String cqfn) throws StorageException {
		// The lookup map is built once on first use and reused for later names.
		if (typeFileLookupMap == null) {
			CCSMAssert.isNotNull(typeIndex);
			typeFileLookupMap = typeIndex.getTypeFileLookupMap();
		}
		List<String> uniformPaths = typeFileLookupMap.getCollection(cqfn);
		if (!CollectionUtils.isNullOrEmpty(uniformPaths)) {
			checkForMultipleMatchingPaths(cqfn, uniformPaths);
			// After checkForMultipleMatchingPaths sorts the list, the first entry is the shortest
			// path.
			return Optional.of(uniformPaths.get(0));
		}

		// If no type matches the class name, fall back to matching the class
		// name against the indexed paths.
		Optional<String> result = super.resolvePath(cqfn);
		if (!result.isPresent()) {
			LOGGER.warn("Could not find a matching uniform path for: " + cqfn);
		}
		return result;
	}

	/**
	 * Checks if the class name matches more than one path and logs a warning if so.
	 */
	public void checkForMultipleMatchingPaths(String cqfn, List<String> possibleUniformPaths) {
		if (possibleUniformPaths.size() > 1) {
			// Sorts the caller's list in place, which also decides which path resolvePath returns.
			possibleUniformPaths.sort(Comparator.comparing(String::length));
			String warning = "Multiple matching uniform paths for: " + cqfn + " (choosing first):\n"
					+ StringUtils.concat(possibleUniformPaths.subList(0, 2), "\n");

			if (possibleUniformPaths.size() > 2) {
				warning += "\n...";
			}

			LOGGER.warn(warning);
		}
	}
}
