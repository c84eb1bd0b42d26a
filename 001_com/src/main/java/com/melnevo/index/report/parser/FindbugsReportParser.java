/*
 * Parses a single FindBugs XML report by running a FindBugsReportConsumerBase subclass over it.
 * The consumer calls back once per file-level or line-range warning. Each callback resolves the
 * source path and adds a finding straight into the base collector, so nothing is kept between
 * reports and collectFindings has no work left. The rule's short description and the FIND_BUGS
 * constant are passed as the first two DetachedFinding arguments.
 */
package com.melnevo.index.report.parser;

import com.melnevo.index.report.base.FindingCollectingReportParserBase;
import com.melnevo.index.report.findbugs.FindBugsReportConsumerBase;
import com.melnevo.index.report.findbugs.FindbugsMessageManager;

import java.util.Optional;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.PreconditionFailedException;

/**
 * Parses findbugs (single XML file).
 */
public class FindbugsReportParser extends FindingCollectingReportParserBase {

	/** Group name for findings. */
	public static final String FIND_BUGS = "FindBugs";

	/**
	 * No parser state exists to clear, because callbacks hand findings to the base class at once.
	 */
	@Override
	protected void resetState() {
		// no multiple input files.
	}

	@Override
	public void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
		try {
			// load drives the callbacks below; their wrapped storage errors come back here as
			// SolmeRioException and leave as ReportParserException.
			new ReportConsumer(report).load();
		} catch (SolmeRioException e) {
			throw new ReportParserException(e);
		}
	}

	@Override
	protected void collectFindings() {
		// all finding were added in parseReport already
	}

	/** Consumes the findbugs report. */
	private class ReportConsumer extends FindBugsReportConsumerBase {

		/** Constructor. */
		public ReportConsumer(String reportContent) {
			super(reportContent);
		}

		@Override
		protected void createFileFinding(String findbugsRule, String message, String sourcePath) throws SolmeRioException {
			try {
				Optional<String> resolvedPath = resolvePath(sourcePath);
				// A file finding whose path does not resolve is dropped silently.
				if (resolvedPath.isPresent()) {
					addFileFinding(message, FindbugsMessageManager.getInstance().getShortDescription(findbugsRule),
							resolvedPath.get());
				}
			} catch (StorageException e) {
				// The StorageException is wrapped because the consumer callback may only throw
				// SolmeRioException, which parseReport then turns into a ReportParserException.
				throw new SolmeRioException(e);
			}
		}

		@Override
		protected boolean createRegionFinding(String sourcePath, String findbugsRule, String message, Integer startLine,
											  Integer endLine) throws SolmeRioException {
			try {
				Optional<String> filePath = resolvePath(sourcePath);
				if (!filePath.isPresent()) {
					// False tells the base consumer that no finding was created for an unresolved
					// path.
					return false;
				}
				// The description is trimmed only for region findings; file findings use it
				// untrimmed.
				addRegionFinding(message, FindbugsMessageManager.getInstance().getShortDescription(findbugsRule).trim(),
						filePath.get(), startLine, endLine);
				return true;
			} catch (StorageException e) {
				throw new SolmeRioException(e);
			}
		}

		/** Adds finding to element. */
		private void addRegionFinding(String message, String groupName, String uniformPath, int startLine, int endLine) {
			// The Integer bounds were unboxed when passed in, so both must be non-null; the
			// location spans startLine to endLine.
			ElementLocation location = createLineLocation(uniformPath, startLine, endLine);
			DetachedFinding finding = new DetachedFinding(groupName, FIND_BUGS, message, location);
			addFindingForPath(uniformPath, finding);
		}

		/** Adds file level finding to element. */
		private void addFileFinding(String message, String groupName, String uniformPath) {
			// There is no line range, and the uniform path fills both location arguments.
			ElementLocation location = new ElementLocation(uniformPath, uniformPath);
			DetachedFinding finding = new DetachedFinding(groupName, FIND_BUGS, message, location);
			addFindingForPath(uniformPath, finding);
		}

		protected String getLocation() {
			return "findbugs report";
		}
	}

	@Override
	public void checkEnabledAnalysesAndTools(AnalysisProfile analysisProfile, String projectName)
			throws PreconditionFailedException {
		// The FINDBUGS tool must be enabled in the profile; this check is declared to throw
		// PreconditionFailedException.
		checkEnabledAnalysisTool(EAnalysisTool.FINDBUGS, analysisProfile, projectName);
	}

}
