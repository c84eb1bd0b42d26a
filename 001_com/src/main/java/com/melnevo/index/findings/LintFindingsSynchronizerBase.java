package com.melnevo.index.findings;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.findings.FindingsSynchronizerBase;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * This is the base class that every lint synchronizer has to implement
 */
public abstract class LintFindingsSynchronizerBase extends FindingsSynchronizerBase {
	/** The partition to store the findings at. */
	private final String partition;

	/** The accepted extensions to run the linter on */
	private final Set<String> fileExtensions;

	/** Create a new instance given the partition to analyze and the corresponding file extensions */
	protected LintFindingsSynchronizerBase(String partition, Collection<String> fileExtensions) {
		this.partition = partition;
		// Copied into a set for lookups; extensions are compared to the path extension exactly as
		// given.
		this.fileExtensions = new HashSet<>(fileExtensions);
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		// Files whose extension is not accepted are never passed to the linter.
		List<String> keysToAnalyze = CollectionUtils.filter(contentDelta.getAddedOrChangedKeysAsStrings(),
				uniformPath -> fileExtensions.contains(UniformPathUtils.getExtension(uniformPath)));

		ListMap<String, IndexFinding> findings = new ListMap<>();
		// The linter is skipped entirely when no matching file changed.
		if (!keysToAnalyze.isEmpty()) {
			List<TokenElementInfo> values = contentIndex.getValues(keysToAnalyze);
			Optional<String> report = executeLint(values);
			// An absent report leaves the findings empty, which still clears earlier findings on
			// synchronization.
			if (report.isPresent()) {
				findings = parseReport(report.get());
			}
		}

		// Always synchronized, even empty, so removed issues disappear from the partition.
		synchronizeFindings(findings, partition);
		return null;
	}

	/** Check if the settings file exists and log an error, if it does not or is not readable */
	public static boolean checkSettingsFile(String settingsFile, ISolmeRioLogger logger) {
		// A missing setting is not logged; only an unreadable configured file is reported as an
		// error.
		if (settingsFile == null) {
			// no settings file was set
			return false;
		}
		File file = new File(settingsFile);
		if (!FileSystemUtils.isReadableFile(file)) {
			logger.error("Cannot read settings file: " + settingsFile);
			return false;
		}
		return true;
	}

	/**
	 * Execute the lint tool on the given elements and return the resulting report, if any.
	 */
	protected abstract Optional<String> executeLint(List<TokenElementInfo> values) throws SolmeRioException;

	/** Parse the given report and return findings mapped to the unified input paths */
	protected abstract ListMap<String, IndexFinding> parseReport(String report) throws SolmeRioException;
}
