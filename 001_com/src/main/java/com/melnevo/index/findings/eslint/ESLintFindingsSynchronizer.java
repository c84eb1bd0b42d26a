package com.melnevo.index.findings.eslint;

import com.melnevo.index.findings.AnalysisToolExecutionUtils;
import com.melnevo.index.findings.LintFindingsSynchronizerBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Runs ESLint and synchronizes the findings.
 */
@ASolmeRioProcessor(description = "Runs ESLint and synchronizes the findings.")
public class ESLintFindingsSynchronizer extends LintFindingsSynchronizerBase {

	/** Partition used by the processor. */
	private static final String FINDING_PARTITION = "eslint-internal";

	/** File extensions to be analyzed by ESLint. */
	private static final Set<String> SUPPORTED_FILE_EXTENSIONS = CollectionUtils.asHashSet("js", "jsx");

	/** Points to the settings file. */
	@ASolmeRioFieldParameter(parameter = "settings-file", attribute = "file", description = "The ESLint config file to be used.", optional = true)
	public String settingsFile = null;

	/**
	 * Path to the eslint executable.
	 */
	@ASolmeRioFieldParameter(parameter = "es-lint-path", attribute = "file", description = "The ESLint executable to be used.", optional = true)
	public String eslintExecutablePath = null;

	/**
	 * Registers the fixed partition and the extensions js and jsx with the base class, so only
	 * files with these extensions reach executeLint.
	 */
	public ESLintFindingsSynchronizer() {
		super(FINDING_PARTITION, SUPPORTED_FILE_EXTENSIONS);
	}

	/** {@inheritDoc} */
	@Override
	protected Optional<String> executeLint(List<TokenElementInfo> tokenElements) throws SolmeRioException {
		// skip elements without content
		for (int i = 0; i < tokenElements.size(); i++) {
			TokenElementInfo tokenElementInfo = tokenElements.get(i);

			String fileContent = tokenElementInfo.getText();
			// Elements with empty text are passed over. The loop returns on the first element that
			// has text, so one call starts at most one ESLint process and returns empty only when
			// no element has text.
			if (StringUtils.isEmpty(fileContent)) {
				continue;
			}
			try {
				// The command is rebuilt for each element because the stdin file name argument is
				// that element's uniform path.
				ProcessBuilder builder = new ProcessBuilder(getESLintCommand(tokenElementInfo.getUniformPath()));
				String output = ProcessUtils.execute(builder, fileContent).getStdout();
				// Blank standard output is raised as an error instead of being returned, so a
				// misconfigured executable does not look like a run with no findings.
				if (output == null || output.trim().length() == 0) {
					throw new SolmeRioException(
							"Failed to execute ESLint for " + tokenElementInfo.getUniformPath() + " (no output received). Please check the configuration path for ESLint.");
				}
				return Optional.of(output);
			} catch (IOException e) {
				throw new SolmeRioException("Failed to execute ESLint for " + tokenElementInfo.getUniformPath(), e);
			}
		}

		return Optional.empty();
	}

	/** {@inheritDoc} */
	@Override
	protected ListMap<String, IndexFinding> parseReport(String reportContent) throws SolmeRioException {
		// A new reader is built for each report, sharing the base class's path lookup index and
		// logger.
		ESLintReportReader reportReader = new ESLintReportReader(pathLookupIndex, getLogger());
		return reportReader.parseReport(reportContent);
	}

	/**
	 * Assemble the ESLint command.
	 */
	private List<String> getESLintCommand(String fileName) {

		List<String> command = new ArrayList<>();
		// The executable comes first, resolved by AnalysisToolExecutionUtils from the optional
		// es-lint-path parameter and the name eslint.
		command.add(AnalysisToolExecutionUtils.getExecutablePath(eslintExecutablePath, "eslint", true, getLogger()));
		// --stdin makes ESLint read the source from the process input, and --stdin-filename gives
		// the path that source is reported under.
		command.add("--stdin");
		command.add("--stdin-filename");
		command.add(fileName);
		command.add("--format");
		command.add("checkstyle");
		// only add configuration file argument if it exists
		if (checkSettingsFile(settingsFile, getLogger())) {
			command.add("--config");
			command.add(settingsFile);
		}

		return command;
	}
}
