package org.solmerio.engine.sourcecode.coverage;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Collects the coverage a report parser reads, keyed by the path (or class name) used in the
 * report: line coverage and probe coverage per file, and testwise coverage per test.
 */
public class CoverageInfoRetriever {

	/**
	 * Whether the keys are class names of which inner classes ("a.B$C") are folded into their
	 * outermost class ("a.B"), as the file of an inner class is that of the outer class.
	 */
	private final boolean foldInnerClasses;

	/** The line coverage per path. */
	private final Map<String, LineCoverageInfo> lineCoverage = new LinkedHashMap<>();

	/** The probe coverage per path. */
	private final Map<String, ProbeCoverageInfo> probeCoverage = new LinkedHashMap<>();

	/** The testwise coverage per test path. */
	private final Map<String, TestInfoContainer> testwiseCoverage = new LinkedHashMap<>();

	/** Constructor for paths. */
	public CoverageInfoRetriever() {
		// Keys are used exactly as given, with no folding.
		this(false);
	}

	/** Constructor; with true, the keys are class names whose inner classes are folded. */
	public CoverageInfoRetriever(boolean foldInnerClasses) {
		this.foldInnerClasses = foldInnerClasses;
	}

	/** Returns the key under which coverage of the given path is kept. */
	private String normalize(String path) {
		// The check is > 0 rather than >= 0, so a name starting with '$' is kept whole instead of
		// becoming an empty key. "a.B$C$D" folds at the first '$' to "a.B".
		if (foldInnerClasses && path.indexOf('$') > 0) {
			return path.substring(0, path.indexOf('$'));
		}
		return path;
	}

	/** Returns the line coverage of the path, creating it if needed. */
	public LineCoverageInfo getOrCreateLineCoverageInfo(String path) {
		// Outer and inner classes share one normalized key, so their lines land in the same
		// LineCoverageInfo.
		return lineCoverage.computeIfAbsent(normalize(path), key -> new LineCoverageInfo(false));
	}

	/** Returns the probe coverage of the path, creating it if needed. */
	public ProbeCoverageInfo getOrCreateProbeCoverageInfo(String path) {
		return probeCoverage.computeIfAbsent(normalize(path), key -> new ProbeCoverageInfo(false));
	}

	/** Returns the container of the test with the given path, creating it if needed. */
	public TestInfoContainer createTestwiseCoverageInfo(String testPath) {
		// Test paths are not normalized; a repeated path returns the existing container.
		return testwiseCoverage.computeIfAbsent(testPath, TestInfoContainer::new);
	}

	/** Returns the line coverage per path. */
	public Map<String, LineCoverageInfo> getAllLineCoverage() {
		// Returns the live map, in first-creation order; changes by the caller alter this
		// retriever.
		return lineCoverage;
	}

	/** Returns the probe coverage per path. */
	public Map<String, ProbeCoverageInfo> getAllProbeCoverage() {
		return probeCoverage;
	}

	/** Returns the testwise coverage per test path. */
	public Map<String, TestInfoContainer> getAllTestwiseCoverage() {
		return testwiseCoverage;
	}

	/** Returns all paths with line or probe coverage and all paths covered by tests. */
	public Set<String> getAllPaths() {
		// Line paths come first, then probe paths, then paths covered by tests; a path found more
		// than once appears only once.
		Set<String> paths = new LinkedHashSet<>(lineCoverage.keySet());
		paths.addAll(probeCoverage.keySet());
		for (TestInfoContainer container : testwiseCoverage.values()) {
			paths.addAll(container.coverageInfo.getCoverage().keySet());
		}
		return paths;
	}
}
