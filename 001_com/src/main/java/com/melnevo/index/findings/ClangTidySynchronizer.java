package com.melnevo.index.findings;

import com.melnevo.index.configuration.tools.ClangTidyConfiguration;
import com.melnevo.index.parse_log.EParseLogOrigin;
import com.melnevo.index.parse_log.ParseLogEntry;
import com.melnevo.index.parse_log.ParseLogIndex;

import eu.cqse.check.framework.preprocessor.c.CPreprocessor;
import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.scanner.ScannerUtils;
import eu.cqse.clang.ClangBinding;
import eu.cqse.clang.ClangTidyError;
import eu.cqse.clang.ClangTidyFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.CppSystemIncludeDirectories;
import org.solmerio.engine.index.findings.FindingsSynchronizerBase;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.FileIncludeLookup;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.element_details.DefinitionsDetail;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Runs clang-tidy on changed C/C++ files and synchronizes the resulting findings.
 */
@ASolmeRioProcessor
public class ClangTidySynchronizer extends FindingsSynchronizerBase {

	/**
	 * Check name under which clang-tidy reports compiler diagnostics; these go to the parse log,
	 * not to findings.
	 */
	private static final String CLANG_DIAGNOSTIC_ERROR = "clang-diagnostic-error";

	/** Prefix for the virtual file paths passed to clang-tidy. */
	private static final String VIRTUAL_PATH_PREFIX = "/virtual/";

	/** Partition in the finding index. */
	private static final String FINDING_PARTITION = "clang-tidy";

	/** List of selected checks. */
	private final List<String> selectedChecks = new ArrayList<>();

	/** Configured check options. */
	private final Map<String, String> checkOptions = new HashMap<>();

	/** The token element index */
	@ASolmeRioFieldParameter(parameter = "basic-token-elements", attribute = "r-index")
	public BasicTokenElementIndex basicTokenElementIndex;

	/** Lookup from includes to - uniform paths of files that may be included */
	private FileIncludeLookup includeLookup;

	/** Meta Index to fetch system includes. */
	@ASolmeRioFieldParameter(parameter = "_meta", attribute = "r-index")
	public MetaIndex metaIndex;

	/** The collected parse log entries. */
	private final List<ParseLogEntry> parseLogEntries = new ArrayList<>();

	/** The parse log index. */
	@ASolmeRioFieldParameter(parameter = "parse-log", attribute = "rw-index")
	public ParseLogIndex parseLogIndex;

	/** The commit to write parse log index for. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value")
	public CommitDescriptor commit;

	/** Cache to avoid that same header is retrieved multiple times. */
	private final Map<String, BasicTokenElementInfo> cachedHeaderContent = new HashMap<>();

	/** Cache for tokens for faster execution. */
	private final Map<String, List<IToken>> cachedHeaderTokens = new HashMap<>();

	/** Sets the clang-tidy checks to execute */
	@ASolmeRioParameter(name = "check")
	public void addCheckOption(
			@ASolmeRioAttribute(name = "name") String name) {
		// Duplicates are kept; each entry ends up in the comma-separated selector for its
		// language.
		selectedChecks.add(name);
	}

	/** Adds a configured check option. */
	@ASolmeRioParameter(name = "check-option")
	public void addCheckOption(
			@ASolmeRioAttribute(name = "key") String key,
			@ASolmeRioAttribute(name = "value") String value) {
		// A repeated key overwrites the earlier value; the map is passed to every clang-tidy run.
		checkOptions.put(key, value);
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		// Languages with no selected check get no entry, so their files are skipped below.
		Map<ELanguage, String> checkSelectorByLanguage = buildCheckSelectors();

		List<String> globalCompilerArguments = determineGlobalCompilerArguments();

		List<String> addedOrChangedKeys = contentDelta.getAddedOrChangedKeysAsStrings();
		// Built from all keys of the token element index so includes can resolve to files outside
		// the current delta.
		includeLookup = new FileIncludeLookup(basicTokenElementIndex.getAllKeys());
		ListMap<String, IndexFinding> findings = new ListMap<>();
		for (TokenElementInfo element : contentIndex.getValues(addedOrChangedKeys)) {
			String checkSelector = checkSelectorByLanguage.get(element.getLanguage());
			if (StringUtils.isEmpty(checkSelector)) {
				// Skip any file for which no relevant check is enabled.
				continue;
			}

			List<ClangTidyFile> files = new ArrayList<>();
			// The analyzed file and its headers share one virtual root, so relative include paths
			// resolve among them the same way they do in the repository.
			files.add(new ClangTidyFile(VIRTUAL_PATH_PREFIX + element.getUniformPath(), element.getText()));
			// A fresh seen-set per source file, so each file gets its complete header closure
			// while cycles within it stop.
			addHeaderFiles(element, files, new HashSet<>());

			List<String> localCompilerArguments = determineLocalCompilerArguments(globalCompilerArguments, element);
			List<ClangTidyError> errors = ClangBinding.runClangTidy(files, checkSelector, localCompilerArguments,
					checkOptions, true);
			convertClangTidyErrorsToFindings(element, errors, findings);
		}
		// Runs even when no file produced findings, so findings of changed files that now have
		// none are synchronized too.
		synchronizeFindings(findings, FINDING_PARTITION);

		// Diagnostics collected from all files are persisted in one batch after synchronization.
		parseLogIndex.persistLogEntries(parseLogEntries);

		return null;
	}

	/**
	 * Returns a list containing all arguments for the compilation process for a single element with local macro
	 * definitions added. Global settings (such as include paths and global compiler flags) are contained in the
	 * provided global list.
	 */
	private static List<String> determineLocalCompilerArguments(List<String> globalCompilerArguments,
			TokenElementInfo element) {
		// Copy, so per-file macros never leak into the shared global list used for the next
		// element.
		List<String> localCompilerArguments = new ArrayList<>(globalCompilerArguments);

		Optional<DefinitionsDetail> globalMacroDefinitions = element.getFirstDetailOfType(DefinitionsDetail.class);
		if (globalMacroDefinitions.isPresent()) {
			globalMacroDefinitions.get().getNonFunctionDefinitions().forEach((key, value) -> {
				// The __cplusplus definition is not passed on to clang-tidy.
				if ("__cplusplus".equals(key)) {
					return;
				}

				String actualValue = "";
				// The stored value starts with the macro name; for key "N" and value "N 4" the
				// remainder is "4", giving "-DN=4". A value no longer than the key yields a bare
				// "-DN".
				if (value.length() > key.length()) {
					actualValue = value.substring(key.length()).trim();
				}

				if (StringUtils.isEmpty(actualValue)) {
					localCompilerArguments.add("-D" + key);
				} else {
					localCompilerArguments.add("-D" + key + "=" + actualValue);
				}
			});
		}

		return localCompilerArguments;
	}

	/** Returns a list of compiler arguments that are valid for all files. These are defined globally. */
	private List<String> determineGlobalCompilerArguments()
			throws StorageException {
		List<String> compilerArguments = new ArrayList<>();

		// Resolve includes relative to the current directory.
		compilerArguments.add("-I.");

		CppSystemIncludeDirectories systemIncludeDirectories = metaIndex
				.getValue(CppSystemIncludeDirectories.class);
		// With no system include directories stored, only "-I." is passed.
		if (systemIncludeDirectories != null) {
			for (String directory : systemIncludeDirectories.getDirectories()) {
				compilerArguments.add("-I" + directory);
			}
		}

		return compilerArguments;
	}

	/**
	 * Iterates all includes from the current file and adds included elements as virtual files to analysis.
	 */
	private void addHeaderFiles(BasicTokenElementInfo element, List<ClangTidyFile> files, Set<String> seenIncludes)
			throws StorageException {
		for (IToken token : getTokens(element)) {
			if (token.getType() != ETokenType.PREPROCESSOR_INCLUDE) {
				continue;
			}

			Matcher matcher = CPreprocessor.INCLUDE_PATTERN.matcher(token.getText());
			if (!matcher.find()) {
				continue;
			}

			String includedName = matcher.group(1);
			includedName = FileSystemUtils.normalizeSeparators(includedName);
			// The virtual path is derived from the include text relative to the including file,
			// not from the resolved header path, so clang finds the file where the include
			// directive points.
			String targetPath = VIRTUAL_PATH_PREFIX + UniformPathUtils
					.resolveRelativePath(element.getUniformPath(), includedName);
			// Checked before resolving, so a virtual path that is included again or that fails to
			// resolve is never looked up twice within one source file.
			if (!seenIncludes.add(targetPath)) {
				continue;
			}

			String headerPath = includeLookup
					.heuristicallyResolveInclude(element.getUniformPath(), includedName);
			if (headerPath == null) {
				continue;
			}

			BasicTokenElementInfo headerElement = loadHeaderElement(headerPath);
			files.add(new ClangTidyFile(targetPath, headerElement.getText()));

			// Including more files from this header file.
			addHeaderFiles(headerElement, files, seenIncludes);
		}
	}

	/**
	 * Returns all source tokens for the given element.
	 */
	private List<IToken> getTokens(BasicTokenElementInfo element) {
		// Source elements already carry tokens; only headers are scanned, with results cached by
		// uniform path for the whole run.
		if (element instanceof TokenElementInfo) {
			return ((TokenElementInfo) element).getTokens();
		}

		return cachedHeaderTokens.computeIfAbsent(element.getUniformPath(),
				(x) -> ScannerUtils.getTokens(element.getText(), element.getLanguage()));
	}

	/**
	 * Retrieves the header element for a given path and returns the content.
	 */
	private BasicTokenElementInfo loadHeaderElement(String headerPath)
			throws StorageException {
		BasicTokenElementInfo headerElement = cachedHeaderContent.get(headerPath);
		if (headerElement == null) {
			// Changed headers come from the content index first so the newest text is used;
			// otherwise the basic token element index is consulted.
			headerElement = contentIndex.getValue(headerPath);
			if (headerElement == null) {
				headerElement = basicTokenElementIndex.getValue(headerPath);
			}

			// A null result is cached as well, so the lookup is not repeated.
			cachedHeaderContent.put(headerPath, headerElement);
		}
		return headerElement;
	}

	/**
	 * Converts the configured checks to a list of check selectors for different languages. Different languages may have
	 * different numbers of enabled checks.
	 */
	private Map<ELanguage, String> buildCheckSelectors() {
		ListMap<ELanguage, String> checksByLanguage = new ListMap<>();
		for (String check : selectedChecks) {
			// Each check is routed to the single language its name maps to.
			checksByLanguage.add(ClangTidyConfiguration.determineCheckLanguage(check), check);
		}

		Map<ELanguage, String> checkSelectorByLanguage = new HashMap<>();
		for (ELanguage language : checksByLanguage.getKeys()) {
			checkSelectorByLanguage
					.put(language, StringUtils.concat(checksByLanguage.getCollection(language), ","));
		}
		return checkSelectorByLanguage;
	}

	/**
	 * Converts the given Clang-Tidy errors to findings and adds them in {@code resultingFindings} with given
	 * {@code uniformPath} as key
	 */
	private void convertClangTidyErrorsToFindings(TokenElementInfo element,
			List<ClangTidyError> errors, ListMap<String, IndexFinding> resultingFindings) {
		if (errors.isEmpty()) {
			return;
		}

		String uniformPath = element.getUniformPath();
		String expectedPath = VIRTUAL_PATH_PREFIX + uniformPath;

		LineOffsetConverter lineOffsetConverter = new LineOffsetConverter(element.getText());
		for (ClangTidyError error : errors) {
			if (StringUtils.isEmpty(error.getPath())) {
				continue;
			}

			// Offsets relate to the analyzed source file text; diagnostics from headers are mapped
			// to lines of that file for the parse log.
			int line = lineOffsetConverter.getLine(error.getOffset());

			// Compiler errors from any file, including headers, are logged against the analyzed
			// source file.
			if (CLANG_DIAGNOSTIC_ERROR.equals(error.getCheckName())) {
				parseLogEntries.add(new ParseLogEntry(EParseLogOrigin.CLANG_TIDY,
						StringUtils.stripPrefix(error.getPath(), VIRTUAL_PATH_PREFIX) + ": " + error.getMessage(),
						uniformPath, commit, line));
				continue;
			}

			// Errors reported for included headers are dropped here, so a header only gets
			// findings when it is analyzed itself.
			if (!expectedPath.equals(error.getPath())) {
				// Errors may also be reported for an included header file. Only errors in the analyzed source file
				// become findings.
				continue;
			}

			// The region spans the whole line: from its start offset to one before the start of
			// the next line.
			TextRegionLocation location = new TextRegionLocation(uniformPath, uniformPath,
					lineOffsetConverter.getOffset(line),
					lineOffsetConverter.getOffset(line + 1) - 1, line,
					line);
			IndexFinding finding = new IndexFinding(error.getCheckName(), FINDING_PARTITION, error.getMessage(),
					location);
			resultingFindings.add(uniformPath, finding);
		}
	}

}
