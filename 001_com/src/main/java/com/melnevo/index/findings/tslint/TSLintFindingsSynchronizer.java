package com.melnevo.index.findings.tslint;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.index.findings.AnalysisToolExecutionUtils;
import com.melnevo.index.findings.LintFindingsSynchronizerBase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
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
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.resources.ResourceException;

/** Findings synchronizer for TSLint. */
@ASolmeRioProcessor(description = "Runs TSLint and synchronizes the findings.")
public class TSLintFindingsSynchronizer extends LintFindingsSynchronizerBase {

	/** Name of the finding partition used by this analysis */
	private static final String FINDING_PARTITION = "tslint-internal";

	/** Default ruleset */
	private static final String DEFAULT_RULESET = "ruleset.json";

	/** Timeout for invoking the TSLint process, in seconds: 1 hour. */
	private static final int TSLINT_PROCESS_TIMEOUT_SECONDS = 3600;

	/** Valid file-extensions for the analysis of TypeScript-Files */
	private static final Set<String> SUPPORTED_FILE_EXTENSIONS = CollectionUtils.asHashSet("ts", "tsx");

	/**
	 * Optional TSLint settings file. Disabled by default, default ruleset is used then.
	 */
	@ASolmeRioFieldParameter(parameter = "settings-file", attribute = "file", description = "The TSLint config file to be used.", optional = true)
	public String settingsFile = null;

	/** TSLint executable. Disabled by default, TSLint is expected to be at the PATH/shell alias then. */
	@ASolmeRioFieldParameter(parameter = "ts-lint-path", attribute = "file", description = "The TSLint executable to be used.", optional = true)
	public String tslintExecutablePath = null;

	public TSLintFindingsSynchronizer() {
		super(FINDING_PARTITION, SUPPORTED_FILE_EXTENSIONS);
	}

	/** Builds a command with all its parameters for the lint execution */
	private List<String> getCommand() {
		List<String> command = new ArrayList<>();
		// The project file name must match the one written by createTemporaryFiles.
		command.add(AnalysisToolExecutionUtils.getExecutablePath(tslintExecutablePath, "tslint", true, getLogger()));
		command.add("--project");
		command.add("tslintconfig.json");
		// The force flag makes the exit code zero even when there are findings, so findings do not
		// count as a failed run.
		command.add("--force");
		command.add("--format");
		command.add("checkstyle");
		command.add("--config");
		String config;
		// A usable settings file wins; otherwise the bundled ruleset is extracted to a temp file.
		if (checkSettingsFile(settingsFile, getLogger())) {
			config = settingsFile;
		} else {
			Resource configResource = Resource.of(TSLintFindingsSynchronizer.class, DEFAULT_RULESET);
			try {
				config = configResource.getAsTmpFile().getAbsolutePath();
			} catch (IOException ex) {
				throw ResourceException.newLoadFailed(configResource, ex);
			}
		}
		command.add(config);
		return command;
	}

	/** Executes TSLint on the given temp dir and reads in the report */
	private String execute(File tempDirectory) throws SolmeRioException {
		ProcessBuilder builder = new ProcessBuilder(getCommand());
		builder.directory(tempDirectory);
		return executeTsLint(builder).getStdout();
	}

	@Override
	protected Optional<String> executeLint(List<TokenElementInfo> tokenElements) throws SolmeRioException {
		CanonicalFile tempDirectory = getProcessorInfo().getTempFile("tslintexecutor", "");
		try {
			FileSystemUtils.mkdir(tempDirectory);
			List<String> relativeFilePaths = createTemporaryFiles(tempDirectory, tokenElements);
			// With no files there is nothing to lint, so no process is started.
			if (relativeFilePaths.isEmpty()) {
				return Optional.empty();
			}
			String xml = execute(tempDirectory);

			// Make all paths relative to the temp folder, using / as separator.
			String tempDirectoryPath = tempDirectory.getCanonicalPath().replaceAll("\\\\", "/");
			xml = xml.replace(tempDirectoryPath + "/", "");
			return Optional.of(xml);
		} catch (SolmeRioException e) {
			// On failure an outdated TSLint is reported instead of the original error, if it is
			// detected; otherwise the original exception is rethrown.
			checkTSLintVersion();
			throw e;
		} catch (IOException e) {
			throw new SolmeRioException(e.getMessage(), e);
		} finally {
			FileSystemUtils.deleteRecursively(tempDirectory);
		}
	}

	@Override
	protected ListMap<String, IndexFinding> parseReport(String reportContent) throws SolmeRioException {
		TSLintReportReader reportReader = new TSLintReportReader(pathLookupIndex, getLogger());
		return reportReader.parseReport(reportContent);
	}

	/** Throws an exception if the TSLint version is outdated */
	private void checkTSLintVersion() throws SolmeRioException {
		ProcessBuilder builder = new ProcessBuilder(getCommand().get(0), "-v");
		String version = executeTsLint(builder).getStdout().trim();
		// Only the first character is checked, so a two-digit major version such as 10 reads as 1.
		if (Character.getNumericValue(version.charAt(0)) < 4) {
			throw new SolmeRioException("Outdated TSLint version (" + version
					+ ")! Please update to a version >= tslint@4.0.0.");
		}
	}

	/** Executes the given process builder. */
	private static ProcessUtils.ExecutionResult executeTsLint(ProcessBuilder builder) throws SolmeRioException {
		return ProcessUtils.executeOrThrow(builder, null, TSLINT_PROCESS_TIMEOUT_SECONDS, SolmeRioException::new);
	}

	/**
	 * Copies all {@link TokenElementInfo}s to the given temporary directory and writes the used configuration file for
	 * the execution therein.
	 *
	 * @return the relative file paths
	 */
	private static List<String> createTemporaryFiles(CanonicalFile tempDirectory,
			List<TokenElementInfo> tokenElementInfos) throws IOException {
		Path tempDirectoryPath = tempDirectory.toPath();
		List<String> relativeFilePaths = new ArrayList<>();

		File configFile = new File(tempDirectory, "tslintconfig.json");
		ObjectNode config = JsonNodeFactory.instance.objectNode();
		ArrayNode list = JsonNodeFactory.instance.arrayNode();
		for (TokenElementInfo tokenElementInfo : tokenElementInfos) {
			// Files keep their uniform paths under the temp directory, so the paths in the report
			// can be resolved back to them.
			File file = new File(tempDirectory, tokenElementInfo.getUniformPath());
			FileSystemUtils.mkdirs(file.getParentFile());
			FileSystemUtils.writeFileUTF8(file, tokenElementInfo.getText());

			String relativePath = tempDirectoryPath.relativize(file.toPath()).toString();
			relativeFilePaths.add(relativePath);
			list.add(relativePath);
		}
		config.set("files", list);
		FileSystemUtils.mkdirs(configFile.getParentFile());
		FileSystemUtils.writeFileUTF8(configFile, config.toString());
		return relativeFilePaths;
	}
}
