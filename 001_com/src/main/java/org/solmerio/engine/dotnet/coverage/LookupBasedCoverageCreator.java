package org.solmerio.engine.dotnet.coverage;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/**
 * Collects line coverage for reports (e.g. of .NET tools) that refer to files by numeric ids and
 * give the paths of the ids separately. The coverage is passed on to a retriever when
 * {@link #storeCoverageInfo()} is called; then the ids are forgotten, as they may be reused (e.g.
 * per module of a report).
 */
public class LookupBasedCoverageCreator {

	/** The retriever the coverage is passed to. */
	private final CoverageInfoRetriever retriever;

	/** The paths by file id. */
	private final Map<Integer, String> pathsById = new HashMap<>();

	/** The coverage per line by file id. */
	private final Map<Integer, Map<Integer, ELineCoverage>> coverageById = new HashMap<>();

	/** Constructor. */
	public LookupBasedCoverageCreator(CoverageInfoRetriever retriever) {
		this.retriever = retriever;
	}

	/** Stores the path of the file with the id. */
	public void storeFileMapping(int fileId, String path) {
		pathsById.put(fileId, path);
	}

	/** Adds coverage for the lines; a line keeps the greater of its coverages. */
	public void addLineCoverage(int fileId, int startLine, int endLine, ELineCoverage coverage) {
		// The TreeMap keeps lines sorted, so they are passed on in ascending line order.
		Map<Integer, ELineCoverage> lines = coverageById.computeIfAbsent(fileId, id -> new TreeMap<>());
		// The range is inclusive; if startLine is greater than endLine, nothing changes.
		for (int line = startLine; line <= endLine; line++) {
			lines.merge(line, coverage, ELineCoverage::merge);
		}
	}

	/** Sets the coverage of the lines, replacing coverage added before. */
	public void setLineCoverage(int fileId, int startLine, int endLine, ELineCoverage coverage) {
		Map<Integer, ELineCoverage> lines = coverageById.computeIfAbsent(fileId, id -> new TreeMap<>());
		for (int line = startLine; line <= endLine; line++) {
			lines.put(line, coverage);
		}
	}

	/**
	 * Passes the coverage of all files with a known path to the retriever and forgets all ids and
	 * coverage collected so far. Coverage of ids without path is dropped.
	 */
	public void storeCoverageInfo() {
		for (Map.Entry<Integer, Map<Integer, ELineCoverage>> entry : coverageById.entrySet()) {
			String path = pathsById.get(entry.getKey());
			// The path mapping may be stored before or after the coverage, as long as it comes
			// before this call.
			if (path == null) {
				continue;
			}
			LineCoverageInfo coverageInfo = retriever.getOrCreateLineCoverageInfo(path);
			entry.getValue().forEach(coverageInfo::addLineCoverage);
		}
		// Both maps are cleared, so each batch must store its mappings again, and ids reused in
		// the next batch do not mix with these.
		coverageById.clear();
		pathsById.clear();
	}
}
