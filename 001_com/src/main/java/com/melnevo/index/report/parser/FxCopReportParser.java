package com.melnevo.index.report.parser;

import com.melnevo.index.report.base.FindingCollectingReportParserBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.dotnet.fxcop.FxCopReportReader;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Import parser for FxCop reports. Will try to match the lowest matchable entity (class) and try to create a line
 * finding if the report contains a line number.
 */
public class FxCopReportParser extends FindingCollectingReportParserBase {

	private List<FxCopFinding> fxCopFindings;
	private Set<String> allEncounteredTypes;

	private static final String FXCOP = "FxCop";

	@Override
	protected void resetState() {
		// Fresh collections per report keep findings and types from an earlier upload out of the
		// next one.
		fxCopFindings = new ArrayList<>();
		allEncounteredTypes = new HashSet<>();
	}

	@Override
	public void parseReport(String report, Optional<String> reportPath)
			throws ReportParserException {
		try {
			new FxCopReportReader(this::createFxCopFinding).loadReport(report);
		} catch (SolmeRioException e) {
			throw new ReportParserException(e);
		}
	}

	@Override
	public void checkEnabledAnalysesAndTools(AnalysisProfile analysisProfile,
			String projectName) throws PreconditionFailedException {
		checkEnabledAnalysisTool(EAnalysisTool.FXCOP, analysisProfile,
				projectName);

		boolean architectureEnabled = isArchitectureAnalysisEnabled(analysisProfile);
		// FxCop findings are only shown in the UI when an Architecture Conformance group exists,
		// so the upload is rejected up front instead of storing findings nobody sees.
		if (!architectureEnabled) {
			throw new PreconditionFailedException(
					"Upload failed. Architecture analysis is not enabled in the analysis configuration for project: "
							+ projectName
							+ ". In order for FxCop uploads to work, architecture analysis needs to be enabled.");
		}
	}

	/**
	 * Returns true if any quality indicator of the profile contains the architecture conformance group.
	 */
	private static boolean isArchitectureAnalysisEnabled(
			AnalysisProfile analysisProfile) {
		for (QualityIndicator qualityIndicator : analysisProfile
				.getQualityIndicators()) {
			for (AnalysisGroup analysisGroup : qualityIndicator.getGroups()) {
				// Matching is by exact group name; a renamed or differently cased group counts as
				// not enabled.
				if ("Architecture Conformance"
						.equals(analysisGroup.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Creates an internal representation of FxCop finding and temporarily stores it for future use in collectFindings().
	 */
	private void createFxCopFinding(String message, String path, String file,
			String ruleId, String type, int lineNumber, String checkId,
			String checkName) {
		fxCopFindings.add(new FxCopFinding(message, path, file, ruleId, type,
				lineNumber, checkId, checkName));
		// Types are collected during parsing so that all type lookups can be done in one batch in
		// collectFindings, instead of one index query per finding.
		allEncounteredTypes.add(stripTypeSuffix(type));
	}

	@Override
	protected void collectFindings() throws StorageException {
		Map<String, String> typePathMap = getTypeUniformPathMap();

		for (FxCopFinding fxCopFinding : fxCopFindings) {
			// A finding lacking either the directory or the file name cannot be placed on a line,
			// so it falls back to a file-level finding on the file that declares its type.
			if (StringUtils.isEmpty(fxCopFinding.getPath())
					|| StringUtils.isEmpty(fxCopFinding.getFile())) {
				createTypeFinding(fxCopFinding, typePathMap);
			} else {
				createLineLocationFinding(fxCopFinding);
			}
		}
	}

	/**
	 * Creates a Melnevo finding using the type of the FxCopFinding. Finds a corresponding uniform path matching the
	 * type provided. If no uniform path is found, the finding is skipped.
	 */
	private void createTypeFinding(FxCopFinding fxCopFinding,
			Map<String, String> typePathMap) throws StorageException {
		// The same stripping as at collection time is applied so the key matches the entries built
		// in getTypeUniformPathMap.
		String type = stripTypeSuffix(fxCopFinding.getType());

		String targetUniformPath = typePathMap.get(type);
		if (targetUniformPath == null) {
			LOGGER.warn("No uniform path was matched to the C# type: " + type
					+ ". FxCop finding could not be created.");
			return;
		}

		Optional<String> resolvedTargetUniformPath = resolvePath(
				targetUniformPath);
		// Findings whose path cannot be resolved are dropped silently, unlike unmatched types,
		// which are logged.
		if (resolvedTargetUniformPath.isPresent()) {
			DetachedFinding finding = createFileFinding(
					resolvedTargetUniformPath.get(), fxCopFinding.getRuleId(),
					FXCOP, fxCopFinding.getMessage());

			setFindingPropertiesAndAddFinding(fxCopFinding,
					resolvedTargetUniformPath.get(), finding);
		}
	}

	/**
	 * Creates a LineLocationFinding. Will assert that the line number is not 0. Resolves the path found from the
	 * FxCopFinding by concatenating path and filename. If the path does not exist it is skipped.
	 */
	private void createLineLocationFinding(FxCopFinding fxCopFinding)
			throws StorageException {
		// Line findings are only built when both path and file are present; a zero line here means
		// the report gave a location without a usable line.
		CCSMAssert.isTrue(fxCopFinding.getLineNumber() != 0,
				"Expected non-0 line number for finding: " + fxCopFinding);

		// FxCop reports Windows-style locations, so directory and file are joined with a
		// backslash, e.g. "src\Core" and "Foo.cs" give "src\Core\Foo.cs" before resolvePath maps
		// it to a uniform path.
		String fxCopFindingPath = fxCopFinding.getPath().concat("\\")
				.concat(fxCopFinding.getFile());
		Optional<String> uniformPath = resolvePath(fxCopFindingPath);
		if (uniformPath.isPresent()) {
			DetachedFinding finding = createLineFinding(
					fxCopFinding.getLineNumber(), uniformPath.get(),
					fxCopFinding.getRuleId(), FXCOP,
					fxCopFinding.getMessage());
			setFindingPropertiesAndAddFinding(fxCopFinding, uniformPath.get(),
					finding);
		}
	}

	/**
	 * Sets the finding properties and adds it to the finding list.
	 */
	private void setFindingPropertiesAndAddFinding(FxCopFinding fxCopFinding,
			String uniformPath, DetachedFinding finding) {
		finding.setProperty("Rule ID", fxCopFinding.getCheckId());
		finding.setProperty("Rule name", fxCopFinding.getCheckName());
		addFindingForPath(uniformPath, finding);
	}

	/**
	 * Strips away generic and inner class suffixes like "`1" or "+MyClass"
	 */
	private static String stripTypeSuffix(String type) {
		// Removes the inner class part first and then the generic arity, e.g. "Ns.Outer`1+Inner"
		// becomes "Ns.Outer`1" and then "Ns.Outer", so nested and generic types map to the file of
		// their outermost declared type.
		return StringUtils.removeLastPart(
				StringUtils.removeLastPart(type, '+'), '`');
	}

	/**
	 * Creates a map from the encountered types to the first uniform path found for each of them.
	 */
	private Map<String, String> getTypeUniformPathMap()
			throws StorageException {
		// The returned list is read by position, so it is assumed to follow the iteration order of
		// allEncounteredTypes; both loops walk the same set instance without modifying it in
		// between.
		List<List<String>> uniformPathsForTypes = typeIndex
				.getFilesForTypes(allEncounteredTypes);
		Map<String, String> typePathMap = new HashMap<>();

		int i = 0;
		// Types with no matching file are left out of the map, so callers must treat a null lookup
		// as "unmatched" rather than as an error.
		for (String type : allEncounteredTypes) {
			List<String> paths = uniformPathsForTypes.get(i);
			if (!paths.isEmpty()) {
				typePathMap.put(type, paths.get(0));
			}
			i++;
		}

		return typePathMap;
	}

	/**
	 * Wraps a FxCopFinding
	 */
	private class FxCopFinding {

		private final String message;
		private final String path;
		private final String file;
		private final String ruleId;
		private final String type;
		private final int lineNumber;
		private final String checkId;
		private final String checkName;

		public FxCopFinding(String message, String path, String file,
				String ruleId, String type, int lineNumber, String checkId,
				String checkName) {
			this.message = message;
			this.path = path;
			this.file = file;
			this.ruleId = ruleId;
			this.type = type;
			this.lineNumber = lineNumber;
			this.checkId = checkId;
			this.checkName = checkName;
		}

		public String getType() {
			return type;
		}

		public String getRuleId() {
			return ruleId;
		}

		public String getMessage() {
			return message;
		}

		public int getLineNumber() {
			return lineNumber;
		}

		public String getPath() {
			return path;
		}

		public String getFile() {
			return file;
		}

		public String getCheckId() {
			return checkId;
		}

		public String getCheckName() {
			return checkName;
		}

		@Override
		public String toString() {
			return "FxCopFinding [message=" + message + ", path=" + path
					+ ", file=" + file + ", ruleId=" + ruleId + ", type="
					+ type + ", lineNumber=" + lineNumber + ", checkId="
					+ checkId + ", checkName=" + checkName + "]";
		}
	}
}
