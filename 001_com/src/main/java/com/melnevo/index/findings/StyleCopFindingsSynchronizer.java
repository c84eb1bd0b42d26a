/*
 * Runs StyleCop on the added or changed files of a content delta and synchronizes the resulting
 * findings into the stylecop partition. process creates one FileToDiskWriter and passes it to
 * executeStyleCop. It then uses the same writer's temporary directory as the prefix that
 * StyleCopReportAnalyzer strips from report paths, so both sides refer to one directory.
 * executeStyleCop keeps only the changed paths StyleCop supports, loads their token elements from
 * the content index and runs StyleCopExecutor on them. The optional settings-file parameter is
 * handed through to the executor unchanged.
 */
package com.melnevo.index.findings;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.commons.util.FileToDiskWriter;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.core.ISolmeRioProcessorInfo;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.findings.FindingsSynchronizerBase;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;

/** A {@link FindingsSynchronizer} for StyleCop */
@ASolmeRioProcessor(description = "Runs StyleCop and synchronizes the findings.")
public class StyleCopFindingsSynchronizer extends FindingsSynchronizerBase {

	/** The partition used for finding storage. */
	private static final String FINDING_PARTITION = "stylecop";

	/** StyleCop settings file. */
	@ASolmeRioFieldParameter(parameter = "settings-file", attribute = "file", description = "The StyleCop.settings file to be used.", optional = true)
	public String settingsFile = null;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		FileToDiskWriter fileToDiskWriter = new FileToDiskWriter(getProcessorInfo());
		String report = executeStyleCop(contentIndex, contentDelta, settingsFile, getProcessorInfo(), fileToDiskWriter);
		StyleCopReportAnalyzer styleCopReportAnalyzer = new StyleCopReportAnalyzer(pathLookupIndex, getLogger());

		ListMap<String, IndexFinding> findings = styleCopReportAnalyzer.loadReport(report,
				fileToDiskWriter.getTempDirectory().getCanonicalPath());

		// The findings are keyed by uniform path, as built by the report analyzer.
		synchronizeFindings(findings, FINDING_PARTITION);
		return null;
	}

	/** Executes StyleCop and returns its report. */
	public static String executeStyleCop(TokenElementIndex contentIndex, KeyDelta contentDelta, String settingsFile,
			ISolmeRioProcessorInfo processorInfo, FileToDiskWriter fileToDiskWriter) throws StorageException, SolmeRioException,
			AssertionError {
		List<String> changedFiles = contentDelta.getAddedOrChangedKeysAsStrings();
		// Paths StyleCop does not support are removed from the list in place, so only supported
		// ones reach the executor.
		changedFiles.removeIf(fileName -> !EAnalysisTool.STYLECOP.supportsAnalysisForPath(fileName));

		try {
			StyleCopExecutor styleCopExecutor = new StyleCopExecutor(processorInfo,
					contentIndex.getValues(changedFiles), fileToDiskWriter, settingsFile);
			return styleCopExecutor.process();
		} catch (IOException e) {
			throw new SolmeRioException("Could not execute StyleCop.", e);
		}
	}
}
