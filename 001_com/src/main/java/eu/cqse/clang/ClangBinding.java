package eu.cqse.clang;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs the clang-tidy executable (taken from the system property "clang.tidy.executable", the
 * environment variable CLANG_TIDY or the PATH) and reads its results. If the executable is not
 * available, no checks, options or diagnostics are reported and a warning is logged.
 */
public class ClangBinding {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Name of the check used for compiler errors. */
	private static final String COMPILER_ERROR_CHECK = "clang-diagnostic-error";

	/** Pattern of diagnostic lines: path, line, column, severity, message and optional check name. */
	private static final Pattern DIAGNOSTIC_PATTERN = Pattern
			.compile("^(.+?):(\\d+):(\\d+): (warning|error|fatal error): (.*?)(?: \\[([\\w.,-]+)\\])?$");

	/** Pattern of check options in the new map form of dumped configurations ("  name: value"). */
	private static final Pattern OPTION_MAP_PATTERN = Pattern.compile("^\\s+([\\w.-]+\\.[\\w-]+):\\s*'?(.*?)'?\\s*$");

	/** Pattern of option keys in the old list form ("  - key: name"). */
	private static final Pattern OPTION_KEY_PATTERN = Pattern.compile("^\\s+-\\s+key:\\s+(\\S+)\\s*$");

	/** Pattern of option values in the old list form ("    value: x"). */
	private static final Pattern OPTION_VALUE_PATTERN = Pattern.compile("^\\s+value:\\s*'?(.*?)'?\\s*$");

	/** Maximum run time of clang-tidy for one file. */
	private static final long TIMEOUT_MINUTES = 10;

	/** Cached check names. */
	private static List<String> allChecks;

	/** Cached check options. */
	private static Map<String, String> allCheckOptions;

	/** Returns the names of all checks clang-tidy offers. */
	public static synchronized List<String> getAllClangTidyChecks() {
		// Computed once and cached, even when clang-tidy could not run and the list is empty.
		// Synchronized so that concurrent first callers start only one process.
		if (allChecks == null) {
			List<String> checks = new ArrayList<>();
			boolean inList = false;
			for (String line : runAndReadOutput(null, "-checks=*", "-list-checks")) {
				// Check names follow the "Enabled checks" header; blank lines are skipped.
				if (line.trim().startsWith("Enabled checks")) {
					inList = true;
				} else if (inList && !line.trim().isEmpty()) {
					checks.add(line.trim());
				}
			}
			allChecks = Collections.unmodifiableList(checks);
		}
		return allChecks;
	}

	/** Returns all check options with their default values, keyed by full option name. */
	public static synchronized Map<String, String> getAllClangTidyCheckOptions() {
		if (allCheckOptions == null) {
			Map<String, String> options = new LinkedHashMap<>();
			boolean inOptions = false;
			// Holds the key of the old list form until its value line arrives.
			String pendingKey = null;
			for (String line : runAndReadOutput(null, "-checks=*", "-dump-config")) {
				if (line.startsWith("CheckOptions:")) {
					inOptions = true;
					continue;
				}
				if (!inOptions) {
					continue;
				}
				// The first unindented line ends the CheckOptions section.
				if (!line.startsWith(" ")) {
					inOptions = false;
					continue;
				}
				Matcher keyMatcher = OPTION_KEY_PATTERN.matcher(line);
				Matcher valueMatcher = OPTION_VALUE_PATTERN.matcher(line);
				Matcher mapMatcher = OPTION_MAP_PATTERN.matcher(line);
				if (keyMatcher.matches()) {
					pendingKey = keyMatcher.group(1);
				} else if (valueMatcher.matches() && pendingKey != null) {
					options.put(pendingKey, valueMatcher.group(1));
					pendingKey = null;
				} else if (mapMatcher.matches()) {
					options.put(mapMatcher.group(1), mapMatcher.group(2));
				}
			}
			allCheckOptions = Collections.unmodifiableMap(options);
		}
		return allCheckOptions;
	}

	/**
	 * Runs clang-tidy on the first of the given files (the others are headers it may include) with the
	 * checks of the selector (clang-tidy syntax), the compiler arguments and check options. Returns the
	 * diagnostics; compiler diagnostics (clang-diagnostic-*) only if requested.
	 */
	public static List<ClangTidyError> runClangTidy(List<ClangTidyFile> files, String checkSelector,
			List<String> compilerArguments, Map<String, String> checkOptions, boolean includeCompilerDiagnostics) {
		List<ClangTidyError> errors = new ArrayList<>();
		if (files.isEmpty()) {
			return errors;
		}
		Path root = null;
		try {
			root = Files.createTempDirectory("clang-tidy");
			Map<String, String> contentByRealPath = new HashMap<>();
			for (ClangTidyFile file : files) {
				// Stripping the slash keeps resolve below root. Files whose normalized path leaves
				// root, for example via "..", are not written.
				Path target = root.resolve(stripLeadingSlash(file.getPath())).normalize();
				if (!target.startsWith(root)) {
					continue;
				}
				Files.createDirectories(target.getParent());
				Files.write(target, file.getContent().getBytes(StandardCharsets.UTF_8));
				// Keyed by the real path, which is how diagnostic lines name files, so line and
				// column can be mapped back to offsets.
				contentByRealPath.put(target.toString(), file.getContent());
			}
			Path mainFile = root.resolve(stripLeadingSlash(files.get(0).getPath())).normalize();
			List<String> arguments = new ArrayList<>();
			arguments.add("-checks=" + checkSelector);
			arguments.add("-config=" + buildConfig(checkOptions));
			arguments.add(mainFile.toString());
			// Arguments after "--" go to the compiler.
			arguments.add("--");
			arguments.addAll(compilerArguments);
			for (String line : runAndReadOutput(root.toFile(), arguments.toArray(new String[0]))) {
				ClangTidyError error = parseDiagnostic(line, root, contentByRealPath);
				// Lines without a check name count as clang-diagnostic-error, so they are dropped
				// as well unless compiler diagnostics are requested.
				if (error != null && (includeCompilerDiagnostics || !error.getCheckName().startsWith("clang-diagnostic-"))) {
					errors.add(error);
				}
			}
		} catch (IOException e) {
			LOGGER.warn("Could not run clang-tidy: " + e.getMessage(), e);
		} finally {
			// Runs on every exit; root is null if the directory could not be created.
			deleteRecursively(root);
		}
		return errors;
	}

	/** Builds the inline configuration with the check options. */
	private static String buildConfig(Map<String, String> checkOptions) {
		// Example: option "a.b" with value "it's" gives {CheckOptions: [{key: a.b, value:
		// 'it''s'}]}. Single quotes are doubled as YAML single-quoted strings require.
		StringBuilder config = new StringBuilder("{CheckOptions: [");
		boolean first = true;
		for (Map.Entry<String, String> option : checkOptions.entrySet()) {
			if (!first) {
				config.append(", ");
			}
			first = false;
			config.append("{key: ").append(option.getKey()).append(", value: '")
					.append(option.getValue().replace("'", "''")).append("'}");
		}
		return config.append("]}").toString();
	}

	/** Parses a diagnostic line; returns null for other lines. */
	private static ClangTidyError parseDiagnostic(String line, Path root, Map<String, String> contentByRealPath) {
		Matcher matcher = DIAGNOSTIC_PATTERN.matcher(line);
		if (!matcher.matches()) {
			return null;
		}
		String realPath = matcher.group(1);
		String checkName = matcher.group(6);
		if (checkName == null) {
			checkName = COMPILER_ERROR_CHECK;
		} else if (checkName.contains(",")) {
			checkName = checkName.substring(0, checkName.indexOf(','));
		}
		String content = contentByRealPath.get(realPath);
		String virtualPath = "";
		int offset = 0;
		// Diagnostics in files that were not passed in, such as system headers, keep an empty path
		// and offset 0.
		if (content != null) {
			// Rebuilt in the form of ClangTidyFile paths, with a leading slash and '/' separators.
			virtualPath = "/" + root.relativize(new File(realPath).toPath()).toString().replace(File.separatorChar, '/');
			offset = toOffset(content, Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)));
		}
		return new ClangTidyError(virtualPath, offset, matcher.group(5), checkName);
	}

	/** Converts a 1-based line and column into a character offset in the content. */
	private static int toOffset(String content, int line, int column) {
		int offset = 0;
		for (int currentLine = 1; currentLine < line && offset < content.length(); offset++) {
			if (content.charAt(offset) == '\n') {
				currentLine++;
			}
		}
		return Math.min(content.length(), offset + Math.max(0, column - 1));
	}

	/** Removes a leading slash. */
	private static String stripLeadingSlash(String path) {
		if (path.startsWith("/")) {
			return path.substring(1);
		}
		return path;
	}

	/** Runs clang-tidy with the arguments and returns its output lines (empty if it cannot run). */
	private static List<String> runAndReadOutput(File workingDirectory, String... arguments) {
		List<String> command = new ArrayList<>();
		command.add(getExecutable());
		Collections.addAll(command, arguments);
		// Standard error is merged into the output. The output goes to a file, so a full pipe
		// cannot stall the process.
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		if (workingDirectory != null) {
			builder.directory(workingDirectory);
		}
		try {
			Path outputFile = Files.createTempFile("clang-tidy", ".out");
			try {
				builder.redirectOutput(outputFile.toFile());
				Process process = builder.start();
				// A timed-out process is killed, and the output written so far is still parsed.
				if (!process.waitFor(TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
					process.destroyForcibly();
				}
				byte[] output = Files.readAllBytes(outputFile);
				return new String(output, StandardCharsets.UTF_8).lines().collect(java.util.stream.Collectors.toList());
			} finally {
				outputFile.toFile().delete();
			}
		} catch (IOException e) {
			// This branch is also reached when the executable cannot be started.
			LOGGER.warn("clang-tidy is not available (" + e.getMessage() + ")");
			return Collections.emptyList();
		} catch (InterruptedException e) {
			// Restores the interrupt flag for callers.
			Thread.currentThread().interrupt();
			return Collections.emptyList();
		}
	}

	/** Returns the clang-tidy executable. */
	private static String getExecutable() {
		// Precedence: system property, then environment variable, then clang-tidy from the PATH.
		String executable = System.getProperty("clang.tidy.executable");
		if (executable == null) {
			executable = System.getenv("CLANG_TIDY");
		}
		if (executable == null) {
			executable = "clang-tidy";
		}
		return executable;
	}

	/** Deletes the directory with its content. */
	private static void deleteRecursively(Path directory) {
		if (directory == null) {
			return;
		}
		try (Stream<Path> paths = Files.walk(directory)) {
			// Reverse order deletes children before their directories.
			paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		} catch (IOException e) {
			LOGGER.warn("Could not delete temporary directory " + directory, e);
		}
	}
}
