package com.melnevo.index.findings.sonarlint;

import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.findings.FindingsSynchronizerBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.ClassPathUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.resources.ResourceUtils;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;
import org.sonarsource.sonarlint.core.StandaloneSonarLintEngineImpl;
import org.sonarsource.sonarlint.core.client.api.common.LogOutput;
import org.sonarsource.sonarlint.core.client.api.common.ProgressMonitor;
import org.sonarsource.sonarlint.core.client.api.common.RuleKey;
import org.sonarsource.sonarlint.core.client.api.common.analysis.Issue;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneAnalysisConfiguration;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneGlobalConfiguration;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneSonarLintEngine;

/**
 * A processor which runs SonarLint.
 */
@ASolmeRioProcessor
public class SonarLintRunner extends FindingsSynchronizerBase {

	/**
	 * The rule repository prefix used for all included rules.
	 */
	private static final String DUMMY_REPOSITORY_NAME = "dummy-repo";

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The finding partition used by this analysis */
	private static final String FINDING_PARTITION = "sonarlint";

	/**
	 * Engine pool for SonarLint, so that engines are reused between runs.
	 */
	private static ObjectPool<StandaloneSonarLintEngine> enginePool;

	/**
	 * A simple (no-op) progress monitor needed for the {@link StandaloneSonarLintEngine}.
	 */
	private static final ProgressMonitor NULL_PROGRESS_MONITOR = new ProgressMonitor() {
		// empty monitor
	};

	/** All the findings parsed out of the analysis output, indexed by uniform path */
	private final ListMap<String, IndexFinding> findings = new ListMap<>();

	/** Checks that should be selected in the configuration/profile. */
	private final List<String> selectedChecks = new ArrayList<>();

	/**
	 * The {@link TokenElementInfo}s of the input files indexed by uniform path
	 */
	private final Map<String, TokenElementInfo> uniformPathToElement = new HashMap<>();

	/**
	 * The {@link LineOffsetConverter}s of the input files indexed by uniform path
	 */
	private final Map<String, LineOffsetConverter> uniformPathToConverter = new HashMap<>();

	/** Server option index that provides access to the working directory */
	@ASolmeRioFieldParameter(parameter = "server-options", attribute = "r-global")
	public ServerOptionIndex serverOptionIndex;

	/** Regular expressions for parts of finding messages that are removed. */
	private static final UnmodifiableList<String> FINDING_MESSAGE_ARTIFACTS_TO_REMOVE = CollectionUtils.asUnmodifiable(
			// This issue comes from the end of a longer message which is lengthy and not helpful
			Arrays.asList(Pattern.quote(" to \"org.sonar.java.resolve.Symbols$UnknownType") + ".*",
					// Note about the unset sonar.java.source property
					"\\(sonar\\.java\\.source not set\\. Assuming \\d+ or greater\\.\\)"));

	/**
	 * Adds a new check
	 */
	@ASolmeRioParameter(name = "check")
	public void addCheckOption(@ASolmeRioAttribute(name = "name") String name) {
		selectedChecks.add(name);
	}

	@Override
	public Void process() throws SolmeRioException {
		// Only added or changed elements are analyzed; the map built here is the only way
		// handleIssue can match an issue back to its element, so it must be filled before the
		// analysis starts.
		List<TokenElementInfo> elements = contentIndex.getValues(contentDelta.getAddedOrChangedKeysAsStrings());
		for (TokenElementInfo element : elements) {
			uniformPathToElement.put(element.getUniformPath(), element);
		}

		// The engine is borrowed from a shared pool and must go back to it in the finally block,
		// even when the analysis throws.
		StandaloneSonarLintEngine engine = createEngine(new File(
				MelnevoWorkingDirectoryOption.getWorkingDirectory(serverOptionIndex), "sonarlint"));
		CanonicalFile tempDirectory = getProcessorInfo().getTempFile("sonarlint", "");
		try {
			FileSystemUtils.mkdir(tempDirectory);

			// Every selected check gets the same repository prefix, so only rules registered under
			// that prefix will match.
			List<RuleKey> includedRules = CollectionUtils.map(selectedChecks, check -> new RuleKey(
					DUMMY_REPOSITORY_NAME, check));

			StandaloneAnalysisConfiguration.Builder configurationBuilder = StandaloneAnalysisConfiguration.builder()
					.addInputFiles(CollectionUtils.map(elements, SonarLintInputFile::new))
					.addIncludedRules(includedRules)
					.setBaseDir(tempDirectory.toPath());

			// The binaries and libraries properties point into the temp directory, so it must
			// exist before the analysis runs.
			preventWarnings(configurationBuilder, tempDirectory);

			engine.analyze(configurationBuilder.build(), this::handleIssue, SonarLintRunner::logSonarMessage,
					NULL_PROGRESS_MONITOR);

			// Findings are synchronized only after the analysis returns, because handleIssue
			// collects them through the callback during analyze.
			synchronizeFindings(findings, FINDING_PARTITION);
			return null;
		} catch (IOException e) {
			throw new SolmeRioException(e);
		} finally {
			// The engine goes back to the pool before the temp directory is deleted; if
			// returnEngine throws, the temp directory is not deleted.
			returnEngine(engine);
			FileSystemUtils.deleteRecursively(tempDirectory);
		}
	}

	/**
	 * Adds a set of properties to the SonarLint setup to avoid spurious warnings
	 */
	private static void preventWarnings(StandaloneAnalysisConfiguration.Builder configurationBuilder,
			CanonicalFile tempDirectory) {
		// prevents warning use of platform default encoding in analysis of file [..]
		configurationBuilder.putExtraProperty("sonar.sourceEncoding", "UTF-8");

		// The "sonar.java.binaries" and "sonar.java.libraries" properties should point to any analyzed bytecode
		// and its dependencies. Setting them prevents the configuration warning which is logged if the property
		// is not set.
		configurationBuilder.putExtraProperty("sonar.java.binaries", tempDirectory.getCanonicalPath());

		// Passes the jar containing the log4j Logger class as library
		File log4jJarFile = FileSystemUtils.extractJarFileFromJarURL(ClassPathUtils
				.obtainClassFileURL(Logger.class));
		configurationBuilder.putExtraProperty("sonar.java.libraries", log4jJarFile.getAbsolutePath());
	}

	/**
	 * Handles an issue found by SonarLint
	 */
	private void handleIssue(Issue issue) {
		// The relative path reported by SonarLint is used directly as the uniform path, which only
		// works because input files are registered under their uniform paths.
		String uniformPath = issue.getInputFile().relativePath();
		TokenElementInfo element = uniformPathToElement.get(uniformPath);
		if (element == null) {
			LOGGER.warn("SonarLint rule " + issue.getRuleKey() + " returned finding for file " + uniformPath
					+ " that was not part of the input!");
			return;
		}
		// Issues in fully filtered elements are dropped without a finding.
		if (element.isFilteredCompletely()) {
			return;
		}

		ElementLocation location;
		// Without a start line the finding covers the whole file.
		if (issue.getStartLine() == null) {
			location = new ElementLocation(uniformPath);
		} else {
			// Converters are built lazily and cached per file, so files with no line-based issue
			// never pay for one.
			LineOffsetConverter converter = uniformPathToConverter.computeIfAbsent(uniformPath,
					path -> new LineOffsetConverter(uniformPathToElement.get(path).getText()));

			// The line-based offset plus the column gives the character offset; for example, line
			// 3 starting at offset 40 with column 5 gives 45. A missing column counts as the start
			// of the line.
			int rawStartOffset = converter.getOffset(issue.getStartLine());
			if (issue.getStartLineOffset() != null) {
				rawStartOffset += issue.getStartLineOffset();
			}

			int rawEndOffset = converter.getOffset(issue.getEndLine());
			if (issue.getEndLineOffset() != null) {
				rawEndOffset += issue.getEndLineOffset();
			}

			location = new TextRegionLocation(uniformPath, uniformPath, rawStartOffset, rawEndOffset,
					issue.getStartLine(), issue.getEndLine());
		}

		findings.add(uniformPath, new IndexFinding(issue.getRuleKey(), FINDING_PARTITION,
				adaptMessageAndEscapeMarkdown(issue.getMessage()), location));
	}

	/**
	 * Removes known artifacts from the message, escapes markdown and formats quoted identifiers as code.
	 */
	@VisibleForTesting
	static String adaptMessageAndEscapeMarkdown(String message) {
		// Artifacts are removed before escaping, because escaping would change the characters
		// these patterns match.
		for (String findingMessageArtifact : FINDING_MESSAGE_ARTIFACTS_TO_REMOVE) {
			message = message.replaceAll(findingMessageArtifact, "");
		}

		// Only identifier-like text in straight or typographic double quotes becomes inline code;
		// quoted text with spaces stays as it is.
		final String identifierPattern = "([\\w+.\\\\_]+)";
		message = StringUtils.escapeChars(message, StringUtils.MARKDOWN_ESCAPE_CHARACTERS)
				// easier and more generic than 'match word boundary' for non word characters
				.replaceAll("\"" + identifierPattern + "\"", "`$1`")
				.replaceAll("“" + identifierPattern + "”", "`$1`")
				.replaceAll("”" + identifierPattern + "”", "`$1`")
				.trim();
		// Escaping was applied to the whole message, so the backslashes inside code spans are
		// taken out again here.
		message = unescapeLiteralExpressions(message);
		// Only a single trailing period is removed, after trimming.
		return StringUtils.stripSuffix(message, ".");
	}

	/**
	 * Removes the markdown escaping inside backtick-quoted literal expressions.
	 */
	private static String unescapeLiteralExpressions(String message) {
		// A code span here is a backtick pair around text without whitespace. replace swaps every
		// occurrence of the matched text, so identical spans are all unescaped on the first match.
		Matcher matcher = Pattern.compile("`[^\\s]+`").matcher(message);
		while (matcher.find()) {
			message = message.replace(matcher.group(),
					StringUtils.unEscapeChars(matcher.group(), StringUtils.MARKDOWN_ESCAPE_CHARACTERS));
		}
		return message;
	}

	/** Logs the given SonarLint log message at the respective level */
	private static void logSonarMessage(String message, LogOutput.Level level) {
		switch (level) {
		case ERROR:
			LOGGER.error(message);
			break;
		case WARN:
			LOGGER.warn(message);
			break;
		case INFO:
			LOGGER.info(message);
			break;
		case DEBUG:
			LOGGER.debug(message);
			break;
		case TRACE:
			LOGGER.trace(message);
			break;
		default:
			LOGGER.warn("Logged at unknown log level: " + message);
		}
	}

	/** Returns a new {@link StandaloneSonarLintEngine}, possibly a reused one */
	static StandaloneSonarLintEngine createEngine(File workingDirectory) throws SolmeRioException {
		// The pool is created once per JVM, using the working directory of the first call; later
		// directories are ignored.
		synchronized (SonarLintRunner.class) {
			if (enginePool == null) {
				enginePool = new GenericObjectPool<>(new SonarLintEngineFactory(workingDirectory));
			}
		}
		try {
			return enginePool.borrowObject();
		} catch (Exception e) {
			throw new SolmeRioException(e);
		}
	}

	/** Returns the given {@link StandaloneSonarLintEngine} to the pool */
	private static void returnEngine(StandaloneSonarLintEngine engine) throws SolmeRioException {
		if (engine == null) {
			return;
		}
		try {
			enginePool.returnObject(engine);
		} catch (Exception e) {
			throw new SolmeRioException(e);
		}
	}

	/** Factory for {@link StandaloneSonarLintEngine}s. */
	private static class SonarLintEngineFactory extends BasePooledObjectFactory<StandaloneSonarLintEngine> {

		/** A counter to assign unique work folders to analysis engines. */
		private int counter = 0;

		private final File baseDirectory;

		/** This object is used for locking while updating the counter. */
		private final Object lockObject = new Object();

		private SonarLintEngineFactory(File baseDirectory) {
			this.baseDirectory = baseDirectory;
		}

		@Override
		public StandaloneSonarLintEngine create() throws Exception {
			File workDir;
			synchronized (lockObject) {
				// The counter is read and incremented under the lock, so no two engines share a
				// work folder.
				counter++;
				workDir = new File(baseDirectory, "sonar" + counter);
			}
			// Leftovers from earlier runs in the same folder are cleared, so each engine starts
			// empty.
			if (workDir.exists()) {
				FileSystemUtils.deleteRecursively(workDir);
			}
			FileSystemUtils.ensureDirectoryExists(workDir);

			StandaloneGlobalConfiguration.Builder builder = StandaloneGlobalConfiguration
					.builder()
					.setWorkDir(workDir.toPath())
					.setLogOutput((message, level) -> logSonarMessage(message, level));

			// Every resource under this path is loaded as an analyzer plugin.
			List<Resource> sonarPlugins = ResourceUtils.listResources(SonarLintRunner.class, "/META-INF/sonar");
			for (Resource sonarPlugin : sonarPlugins) {
				builder.addPlugin(sonarPlugin.getUrl());
			}
			return new StandaloneSonarLintEngineImpl(builder.build());
		}

		@Override
		public PooledObject<StandaloneSonarLintEngine> wrap(StandaloneSonarLintEngine engine) {
			return new DefaultPooledObject<>(engine);
		}
	}
}
