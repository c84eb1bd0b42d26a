package com.melnevo.index.findings;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.util.FileToDiskWriter;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.findings.FindingsSynchronizerBase;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Loads the StyleCop *.settings file of a project and checks whether code is properly formatted. If not a finding is
 * created.
 */
@ASolmeRioProcessor(description = "Checks whether code is formatted to a given "
		+ "StyleCop config and creates a finding if the number of StyleCop violations exceeds a "
		+ "configurable threshold.")
public class CSFormattingAnalyzer extends FindingsSynchronizerBase {

	/** Finding partition name. */
	private static final String FINDING_PARTITION = "cs-formatting";

	/** StyleCop settings file to be used. */
	@ASolmeRioFieldParameter(parameter = "settings-file", attribute = "file", description = "The StyleCop.settings file to be used.", optional = true)
	public String settingsFile = null;

	/** Default threshold for number of findings for which a merged finding will be created. */
	private static final int DEFAULT_FINDING_COUNT_THRESHOLD = 5;

	/** Threshold for number of findings for which a merged finding will be created. */
	@ASolmeRioFieldParameter(parameter = "violations", attribute = "threshold", description = "Threshold for number of findings for which a merged finding will be created.", optional = true)
	public int violationsThreshold = DEFAULT_FINDING_COUNT_THRESHOLD;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {

		FileToDiskWriter fileToDiskWriter = new FileToDiskWriter(getProcessorInfo());
		// The writer's temp directory is later passed as the report's base path, so this writer
		// must also be the one StyleCop ran on.
		String report = StyleCopFindingsSynchronizer.executeStyleCop(contentIndex, contentDelta, settingsFile,
				getProcessorInfo(), fileToDiskWriter);

		StyleCopReportAnalyzer styleCopReportAnalyzer = new StyleCopReportAnalyzer(pathLookupIndex, getLogger());
		// The canonical temp path lets report paths be mapped back to uniform paths.
		ListMap<String, IndexFinding> allFindings = styleCopReportAnalyzer.loadReport(report,
				fileToDiskWriter.getTempDirectory().getCanonicalPath());

		// Findings are filtered and given offsets before counting, so only those left count toward
		// the threshold.
		PairList<String, ArrayList<IndexFinding>> filteredFindings = filterFindingsAndFillOffsets(allFindings);

		ListMap<String, IndexFinding> resultFindings = new ListMap<>();

		for (int i = 0; i < filteredFindings.size(); ++i) {
			String uniformPath = filteredFindings.getFirst(i);
			List<IndexFinding> findings = filteredFindings.getSecond(i);

			// The check is strictly greater, so with the default of 5 a file needs 6 findings to
			// get a finding; all of a file's findings merge into one.
			if (findings.size() > violationsThreshold) {
				String message = "Ensure usage of code formatter (" + findings.size() + " findings)";
				// The location covers the whole file, not a text region.
				ElementLocation location = new ElementLocation(uniformPath, uniformPath);
				resultFindings.add(uniformPath, new IndexFinding("EnsureUsageOfCodeFormatter", "Formatting", message,
						location));
			}
		}

		// Every file without a merged finding is passed on with none in this partition.
		synchronizeFindings(resultFindings, FINDING_PARTITION);

		// The processor yields no output value; its result is the synchronized findings.
		return null;
	}

}
