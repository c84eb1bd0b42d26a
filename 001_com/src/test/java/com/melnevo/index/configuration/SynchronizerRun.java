package com.melnevo.index.configuration;

import eu.cqse.check.framework.scanner.ELanguage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.findings.FindingsSynchronizerBase;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.run.analysis.ProcessorRunInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.StorageKey;

/**
 * Runs a findings synchronizer as the engine does after a file was added: the file is in the content
 * index (and in the path lookup), the indices are in memory, and the engine's run info puts temporary files in the
 * given folder.
 */
class SynchronizerRun {

	/** The content index, holding the added file. */
	final TokenElementIndex contentIndex = new TokenElementIndex(new InMemoryStore());

	/** The index that the synchronizer writes its findings to. */
	private final FindingsIndex findingsIndex = new FindingsIndex(new InMemoryStore());

	/** The file that is analyzed. */
	private final TokenElementInfo element;

	/** Constructor. */
	SynchronizerRun(String uniformPath, ELanguage language, String text) throws Exception {
		// The element is stored under its uniform path, the same key that run puts into the
		// content delta.
		element = TokenElementInfo.createWithLocalPreprocessing(uniformPath, language, text);
		contentIndex.setValue(uniformPath, element);
	}

	/** Runs the synchronizer (its own parameters set by the caller) and returns the findings in the partition. */
	List<IndexFinding> run(FindingsSynchronizerBase synchronizer, String partition, File tempDirectory)
			throws Exception {
		String uniformPath = element.getUniformPath();
		PathLookupIndex pathLookupIndex = new PathLookupIndex(new InMemoryStore());
		// The path lookup is keyed by the lower-cased file name, for example "src/Foo.java" gives
		// "foo.java". The key maps to a mutable list holding just the full path.
		pathLookupIndex.setValue(new File(uniformPath).getName().toLowerCase(), new ArrayList<>(List.of(uniformPath)));
		// Every index is set before init and process are called, so the synchronizer sees only
		// these in-memory indices.
		synchronizer.contentIndex = contentIndex;
		// The delta names the file's key in its first list and leaves the second list empty, as
		// after a single added file.
		synchronizer.contentDelta = new KeyDelta(List.of(new StorageKey(uniformPath)), List.of());
		synchronizer.findingsIndex = findingsIndex;
		synchronizer.findingsSchemaIndex = new FindingsSchemaIndex(new InMemoryStore());
		synchronizer.pathLookupIndex = pathLookupIndex;
		// The run info is named after the synchronizer's class, and temporary files go to
		// tempDirectory.
		synchronizer.init(new ProcessorRunInfo(synchronizer.getClass().getSimpleName(), synchronizer.getClass(),
				tempDirectory));
		synchronizer.process();
		// Only findings of the given partition for this one path are returned.
		return findingsIndex.getFindings(partition, uniformPath);
	}

	/** Returns the group names (rule ids) of the findings. */
	static List<String> groups(List<IndexFinding> findings) {
		// Distinct and sorted, so several findings of one rule give one entry in a fixed order.
		return findings.stream().map(IndexFinding::getGroupName).distinct().sorted().toList();
	}

	/** Returns the findings as "location rule id", sorted. */
	static List<String> located(List<IndexFinding> findings) {
		// Not made distinct: two findings of one rule at one location both appear.
		return findings.stream().map(finding -> finding.getLocationString() + " " + finding.getGroupName()).sorted()
				.toList();
	}
}
