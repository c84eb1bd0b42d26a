package com.melnevo.index.findings.abaplint;

import com.melnevo.index.findings.AnalysisToolExecutionUtils;
import com.melnevo.index.findings.LintFindingsSynchronizerBase;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

/** Runs ABAPLint and synchronizes the findings. */
@ASolmeRioProcessor(description = "Runs ABAPLint and synchronizes the findings.")
public class ABAPLintFindingsSynchronizer extends LintFindingsSynchronizerBase {

	/** Data partition of the findings */
	private static final String FINDING_PARTITION = "abaplint-internal";

	/** Supported file extensions */
	private static final Set<String> SUPPORTED_FILE_EXTENSIONS = CollectionUtils.asHashSet("abap");

	/** Config file to use */
	@ASolmeRioFieldParameter(parameter = "configFile", attribute = "file", description = "The abaplint config file to be used instead of the default abaplint config.", optional = true)
	public String configFile = null;

	/** The abaplint executable path */
	@ASolmeRioFieldParameter(parameter = "abaplintExecutablePath", attribute = "file", description = "The ABAPLint CLI executable to be used.", optional = true)
	public String abaplintExecutablePath = null;

	/** Constructor */
	public ABAPLintFindingsSynchronizer() {
		super(FINDING_PARTITION, SUPPORTED_FILE_EXTENSIONS);
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		// Besides the analyzed abap sources, the xml and json files are also handed to abaplint,
		// since it reads the metadata that lies beside the sources; only "abap" files are declared
		// as supported for synchronization.
		Set<String> fileExtensionsForAbaplint = CollectionUtils.asHashSet("abap", "xml", "json");
		List<String> keysToAnalyze = CollectionUtils.filter(contentIndex.getAllKeys(),
				uniformPath -> fileExtensionsForAbaplint
						.contains(UniformPathUtils.getExtension(uniformPath)));

		ListMap<String, IndexFinding> findings = new ListMap<>();
		// With no matching keys, abaplint is never started, but synchronizeFindings still runs
		// with an empty map, so previously stored findings of this partition get replaced.
		if (!keysToAnalyze.isEmpty()) {
			List<TokenElementInfo> values = contentIndex.getValues(keysToAnalyze);
			Optional<String> report = executeLint(values);
			if (report.isPresent()) {
				findings = parseReport(report.get());
			}
		}

		// This is called even when the report is absent, so a run that produced nothing syncs an
		// empty finding set.
		synchronizeFindings(findings, FINDING_PARTITION);
		return null;
	}

	/**
	 * Executes ABAPLint on all given abap file contents and returns the created report content or an empty
	 * Optional if ABAPLint was not executed.
	 */
	@Override
	protected Optional<String> executeLint(List<TokenElementInfo> tokenElements) throws SolmeRioException {
		// The temp directory is deleted in the finally block on every path, including the early
		// empty return and a failed run.
		CanonicalFile tempDirectory = getProcessorInfo().getTempFile("abaplintexecutor", "");
		try {
			FileSystemUtils.mkdir(tempDirectory);

			List<String> relativeFilePaths = createTemporaryFiles(tempDirectory, tokenElements);
			// With no written files there is nothing to lint, so the config is not copied and the
			// tool is not started.
			if (relativeFilePaths.isEmpty()) {
				return Optional.empty();
			}

			// The config has to be in place before execute, because abaplint is started with the
			// temp directory as its working directory and picks up abaplint.json from there.
			loadConfigToTemp(tempDirectory);

			String result = execute(tempDirectory);
			// Path rewriting needs the same token list and relative paths as createTemporaryFiles
			// produced, so that report paths map back to the index keys.
			result = postProcessFindingResults(result, tempDirectory, tokenElements, relativeFilePaths);
			return Optional.of(result);
		} catch (IOException exception) {
			throw new SolmeRioException(exception.getMessage(), exception);
		} finally {
			FileSystemUtils.deleteRecursively(tempDirectory);
		}
	}

	/** Executes the ABAPLint command line */
	private String execute(File tempDirectory) throws IOException {
		ProcessBuilder builder = new ProcessBuilder();
		builder.directory(tempDirectory);
		builder.command(getCommand());
		// The exit status is not checked; the result is read only from the output file, so a
		// failed run surfaces as an IOException when that file is missing.
		ProcessUtils.execute(builder);
		return readFile(
				tempDirectory.getCanonicalPath() + System.getProperty("file.separator") + "abaplint_findings.json",
				StandardCharsets.UTF_8);
	}

	/**
	 * Applies all post-processing steps to the findings that are needed to transform them into a format that can be
	 * consumed further.
	 */
	private static String postProcessFindingResults(String result, CanonicalFile rootDirectory,
			List<TokenElementInfo> tokenElementInfos, List<String> relativeFilePaths) throws SolmeRioException {
		Map<String, String> replacements = new HashMap<>();

		// Exporter-format paths were converted to abapGit layout on disk, so if any input uses
		// exporter format, every written path is mapped back in the report text.
		boolean tokensUseExporterFormat = tokenElementInfos.stream().map(BasicTokenElementInfo::getUniformPath)
				.anyMatch(AbapUtils::isExporterPathFormat);
		if (tokensUseExporterFormat) {
			for (String filePath : relativeFilePaths) {
				String normalizedPath = UniformPathUtils.normalizeAllSeparators(filePath);
				replacements.put(normalizedPath, AbapUtils.convertAbapGitPathToExporterPath(normalizedPath));
			}
		}

		/*
		 * remove leading part of the path, so that the paths in the result are relative to the temporary directory.
		 */
		replacements.put(UniformPathUtils.normalizeAllSeparators(rootDirectory.getCanonicalPath()) + "/", "");

		/*
		 * abaplint escapes some double quotes, which are turned into backticks for the JSON Reader.
		 */
		replacements.put("\\\"", "`");

		// All replacements act on raw text, so any occurrence of a key inside a message is
		// rewritten as well, not only inside file paths.
		return StringUtils.replaceFromMap(result, replacements);
	}

	/** Read the file content of given filepath */
	private static String readFile(String path, Charset encoding) throws IOException {
		byte[] encoded = Files.readAllBytes(Paths.get(path));
		return new String(encoded, encoding);
	}

	/** {@inheritDoc} */
	@Override
	protected ListMap<String, IndexFinding> parseReport(String reportContent) throws SolmeRioException {
		ABAPLintReportReader reportReader = new ABAPLintReportReader(pathLookupIndex);
		return reportReader.parseReport(reportContent, contentIndex);
	}

	/** Creates the command for the ABAPLint call */
	private List<String> getCommand() throws IOException {
		List<String> command = new ArrayList<>();
		command.add(
				AnalysisToolExecutionUtils.getExecutablePath(abaplintExecutablePath, "abaplint", true, getLogger()));
		command.add("--outformat");
		command.add("json");
		command.add("--outfile");
		// The name must match the file that execute reads after the process ends.
		command.add("abaplint_findings.json");
		return command;
	}

	/** Writes the given contents into the temporary directory and returns their paths relative to it. */
	private static List<String> createTemporaryFiles(CanonicalFile tempDirectory,
			List<TokenElementInfo> tokenElementInfos) throws SolmeRioException, IOException {
		Path tempDirectoryPath = tempDirectory.toPath();
		List<String> relativeFilePaths = new ArrayList<>();
		for (TokenElementInfo tokenElementInfo : tokenElementInfos) {
			// Files are written in abapGit layout, because that is the layout abaplint expects;
			// postProcessFindingResults reverses this conversion.
			String uniformPath = AbapUtils.convertExporterPathToAbapGitPath(tokenElementInfo.getUniformPath());
			File file = new File(tempDirectory, uniformPath);

			FileSystemUtils.mkdirs(file.getParentFile());
			FileSystemUtils.writeFileUTF8(file, tokenElementInfo.getText());

			// Relative paths use the platform separator, which is why they are normalized before
			// being used as replacement keys.
			String relativePath = tempDirectoryPath.relativize(file.toPath()).toString();
			relativeFilePaths.add(relativePath);
		}
		return relativeFilePaths;
	}

	/** If no configFile, it tries to get the config in the Index or uses the included standard config file as a default */
	private void loadConfigToTemp(CanonicalFile tempDirectory) throws IOException {
		// An explicit configFile wins over an indexed abaplint.json and over the bundled default.
		if(configFile != null) {
			File configFileJson = new File(tempDirectory,"abaplint.json");
			FileSystemUtils.copyFile(new File(configFile), configFileJson);
			return;
		}
		try {
			// The indexed config is looked up only at the root key "abaplint.json".
			TokenElementInfo abaplintConfig = contentIndex.getValue("abaplint.json");
			if (abaplintConfig == null) {
				Resource abaplintConfigFile = Resource.of(ABAPLintFindingsSynchronizer.class, "abaplint.json");
				abaplintConfigFile.copyTo(new File(tempDirectory, "abaplint.json"));
			} else {
				// Its uniform path is just "abaplint.json", so it ends up at the root of the temp
				// directory where abaplint looks for it.
				File file = new File(tempDirectory, abaplintConfig.getUniformPath());

				FileSystemUtils.mkdirs(file.getParentFile());
				FileSystemUtils.writeFileUTF8(file, abaplintConfig.getText());
			}
		} catch (NullPointerException nullPointerException) { 
			//ContentIndex is not set
		} catch (StorageException storageException) { 
			//ContentIndex could not be read
		}


	}
}
