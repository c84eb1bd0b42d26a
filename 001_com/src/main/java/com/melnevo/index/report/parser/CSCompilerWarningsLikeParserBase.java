package com.melnevo.index.report.parser;

import com.melnevo.index.report.base.FindingCollectingReportParserBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base for parsers of C# compiler style text logs. Subclasses supply the warning id prefixes and
 * the findings group name; each report line is tried against both the single line pattern and the
 * MSBuild pattern.
 */
public abstract class CSCompilerWarningsLikeParserBase extends FindingCollectingReportParserBase {

	/**
	 * Pattern for general C# warnings.
	 */
	final Pattern singleLineNumberWarning = Pattern
			.compile("(?:[\\d\\s\\.:]*\\d+>)?\\s*(.*)\\(([0-9]+)(?:,[0-9]+)?\\).*warning[:\\s]*(" + getWarningsTypePrefixPattern() + "\\w*):\\s?(.*?)\\s?(?:\\[([^\\[]*)\\]$)?");

	/** Pattern for MSBuild warnings, e.g. from CCNet. */
	static final Pattern MS_BUILD_WARNING = Pattern.compile("MSBUILD : warning : (\\w*) : (.*)\\[(.*)\\]");

	/** reference to the collected positions */
	private List<CSCompilerWarningLikeFinding> csCompilerWarningFindings;

	@Override
	protected void resetState() {
		// A fresh list per run keeps findings from an earlier run out of the next collectFindings
		// call.
		csCompilerWarningFindings = new ArrayList<>();
	}

	@Override
	public void parseReport(String report, Optional<String> reportPath) {
		// The analyzer is an inner class, so the findings it creates go into this parser's list.
		new CSCompilerWarningsLikeAnalyzer().loadReport(report);
	}

	@Override
	protected void collectFindings() throws StorageException {
		for (CSCompilerWarningLikeFinding compilerWarning : csCompilerWarningFindings) {
			// Separators are normalized before cleaning, so a backslash path such as "a\..\b.cs"
			// cleans the same way as "a/../b.cs".
			String warningLocation = normalizeAndCleanPath(compilerWarning);
			Optional<String> uniformPath = resolvePath(warningLocation);
			// Warnings whose path does not resolve to a known file are dropped silently.
			if (!uniformPath.isPresent()) {
				continue;
			}

			// MSBuild warnings carry line number -1, meaning they are not tied to any line.
			DetachedFinding finding = createLineFinding(compilerWarning.lineNumber, uniformPath.get(),
					compilerWarning.ruleId, getFindingsGroupName(),
					compilerWarning.message);

			addFindingForPath(uniformPath.get(), finding);
		}
	}

	private static String normalizeAndCleanPath(CSCompilerWarningLikeFinding compilerWarning) {
		String warningLocation = UniformPathUtils.normalizeAllSeparators(compilerWarning.location);
		warningLocation = UniformPathUtils.cleanPath(warningLocation);
		return warningLocation;
	}

	/**
	 * Create CSCompilerWarningFinding from the given arguments and add it to the
	 * collector.
	 */
	protected void createCSCompilerWarningFinding(String message, String location, String ruleId,
			int lineNumber) {
		csCompilerWarningFindings.add(new CSCompilerWarningLikeFinding(message, location, ruleId, lineNumber));
	}

	protected abstract String getFindingsGroupName();

	/**
	 * Builds a non-capturing alternation, so the pattern's group numbering stays the same. For
	 * example, prefixes "CS" and "CA" give "(?:CS|CA)". An empty prefix list gives "(?:)", which
	 * matches any rule id.
	 */
	private String getWarningsTypePrefixPattern() {
		return "(?:" + getSupportedWarningsTypePrefixes().stream().collect(Collectors.joining("|")) + ")";
	}

	protected abstract Collection<String> getSupportedWarningsTypePrefixes();

	public class CSCompilerWarningsLikeAnalyzer {

		/**
		 * This method checks for single lined C# compiler warnings and creates
		 * {@link CSCompilerWarningLikeFinding}.
		 */
		private void createSingleLineFindings(String line, Pattern pattern) {
			Matcher matcher = pattern.matcher(line);
			if (!matcher.matches()) {
				return;
			}

			String filename = matcher.group(1);
			// Group 2 is digits only, so parseInt cannot fail on the format, although a very long
			// digit run would still overflow int.
			int lineNum = Integer.parseInt(matcher.group(2));
			String ruleId = matcher.group(3);
			String message = matcher.group(4);
			// Group 5 is the trailing bracketed project path. It is null when the line has no such
			// suffix.
			String project = matcher.group(5);

			// relative paths to .NET warnings are reported based on the (msbuild) project
			// dir if (and only if) the warning was produced by building a sln. So we have to
			// resolve the path accordingly.
			if (project != null) {
				// Remembers whether the project path used backslashes, so the combined path can be
				// written back in the same style.
				boolean useBackslashSeparator = project.contains("\\");
				project = UniformPathUtils.normalizeAllSeparators(project);

				String projectPrefixedFilename = UniformPathUtils.resolveRelativePath(project, filename);
				if (useBackslashSeparator) {
					// reconvert to backslashes where we got them from to later resolve onto an
					// existing uniform path
					projectPrefixedFilename = projectPrefixedFilename.replace(UniformPathUtils.SEPARATOR, "\\");
				}

				createCSCompilerWarningFinding(message, projectPrefixedFilename, ruleId, lineNum);
			} else {
				createCSCompilerWarningFinding(message, filename, ruleId, lineNum);
			}
		}

		/**
		 * This method checks for and creates findings for warnings that should be
		 * attached to a file, and not a region.
		 */
		private void createWarningFinding(String line, Pattern warningPattern) {
			Matcher matcher = warningPattern.matcher(line);

			if (matcher.matches()) {
				String filename = matcher.group(3);
				String ruleId = matcher.group(1);
				String message = matcher.group(2);
				// These warnings have no line, so -1 marks them as whole file warnings.
				createCSCompilerWarningFinding(message, filename, ruleId, -1);
			}
		}

		/**
		 * Parse the given file.
		 */
		public void loadReport(String report) {
			String[] lines = StringUtils.splitLines(report);

			for (String line : lines) {
				// Both patterns are tried on every line, so a line that matched both would yield
				// two findings.
				createSingleLineFindings(line, singleLineNumberWarning);
				createWarningFinding(line, MS_BUILD_WARNING);
			}
		}
	}

	/**
	 * Custom implementation of a finding for CS compiler as global warnings will
	 * not have a valid location.
	 */
	private class CSCompilerWarningLikeFinding {

		/** Location. */
		final String location;

		/** Rule id. */
		final String ruleId;

		/** Message. */
		final String message;

		/** Line number. */
		final int lineNumber;

		/** Constructor */
		public CSCompilerWarningLikeFinding(String message, String location, String ruleId, int lineNumber) {
			this.location = location;
			this.ruleId = ruleId;
			this.message = message;
			this.lineNumber = lineNumber;
		}

	}
}
