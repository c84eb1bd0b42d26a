package com.melnevo.index.report.parser;

import com.melnevo.index.report.base.FindingCollectingReportParserBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.util.XMLReaderBase;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.lib.commons.xml.IXMLElementProcessor;

/** Parses reports in the SPCop format. */
public class SPCopReportParser extends FindingCollectingReportParserBase {

	/**
	 * Findings group key under which every SPCop finding is created.
	 */
	private static final String SPCOP_FINDINGS_KEY = "SPCop";
	private List<SPCopFinding> spCopFindings = new ArrayList<>();

	@Override
	protected void resetState() {
		// Called between reports so findings from an earlier parse are not collected again.
		spCopFindings = new ArrayList<>();
	}

	@Override
	public void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
		try {
			// Parsing only buffers findings in spCopFindings; they are turned into Melnevo
			// findings later in collectFindings, once paths can be resolved.
			new SPCopReportReader().loadReport(report);
		} catch (SolmeRioException e) {
			throw new ReportParserException(e);
		}
	}

	@Override
	public void checkEnabledAnalysesAndTools(AnalysisProfile analysisProfile, String projectName)
			throws PreconditionFailedException {
		checkEnabledAnalysisTool(EAnalysisTool.SPCOP, analysisProfile, projectName);
	}

	/** Creates SPCop finding from parsed report findings. */
	protected void createSpCopFinding(String message, String location, String ruleId, int lineNumber,
			ESpCopSeverity severity) {
		spCopFindings.add(new SPCopFinding(message, location, ruleId, lineNumber, severity));
	}

	@Override
	protected void collectFindings() throws StorageException {
		for (SPCopFinding spCopFinding : spCopFindings) {
			Optional<String> uniformPath = resolvePath(spCopFinding.getLocation());

			// Findings whose workspace-relative path does not map to a uniform path are skipped
			// with a warning instead of aborting the import.
			if (!uniformPath.isPresent()) {
				LOGGER.warn("The path: " + spCopFinding.getLocation()
						+ " from the SPCop report could not be resolved to a uniform path in Melnevo."
						+ " SpCop finding could not be created.");
				continue;
			}

			DetachedFinding finding = createLineFinding(spCopFinding.getLineNumber(), uniformPath.get(),
					spCopFinding.getRuleId(), SPCOP_FINDINGS_KEY, spCopFinding.getMessage());
			// The report severity is carried over as the finding's assessment color.
			finding.setAssessment(spCopFinding.getSeverity().getColor());

			addFindingForPath(uniformPath.get(), finding);
		}

	}

	/** Reads SPCop report files. */
	public class SPCopReportReader {

		/**
		 * Loads, parses, and processes the report and calls the <code>create</code>
		 * methods.
		 */
		public void loadReport(String report) throws SolmeRioException {
			SPCopXMLParser reader = new SPCopXMLParser(report);
			reader.parse();
		}

		/** Report parser. */
		private class SPCopXMLParser extends XMLReaderBase<ESPCopElement, ESPCopAttribute, SolmeRioException> {

			/** Creates a new parser for the given report content. */
			public SPCopXMLParser(String report) {
				super(report, ESPCopAttribute.class);
			}

			/** Parses the file. */
			public void parse() throws SolmeRioException {
				// The document must be parsed before descendant elements can be visited.
				parseAndWrapExceptions();
				processDecendantElements(new VisitorGroupParser());
			}

			/** Parses the visitor group elements (using a visitor pattern). */
			private class VisitorGroupParser implements IXMLElementProcessor<ESPCopElement, SolmeRioException> {

				@Override
				public ESPCopElement getTargetElement() {
					return ESPCopElement.VisitorGroup;
				}

				@Override
				public void process() throws SolmeRioException {
					String visitorGroupName = getStringAttribute(ESPCopAttribute.Name);
					// Each notification is parsed with the name of the visitor group that encloses
					// it, which later becomes part of its rule id.
					processDecendantElements(new NotificationParser(visitorGroupName));
				}

			}

			/** Parses findings (using a visitor pattern). */
			private class NotificationParser implements IXMLElementProcessor<ESPCopElement, SolmeRioException> {

				/** Name of the enclosing visitor group. */
				private final String visitorGroupName;

				/** Constructor. */
				public NotificationParser(String name) {
					visitorGroupName = name;
				}

				@Override
				public ESPCopElement getTargetElement() {
					return ESPCopElement.Notification;
				}

				@Override
				public void process() {
					String location = getChildText(ESPCopElement.HiveLocation);
					// The rule id is built before the XML filter so it reads this notification's
					// attributes while the reader is still positioned on it.
					String ruleId = buildRuleId();

					// Only the hive location decides whether the notification is imported; the
					// stored location is then replaced by the workspace-relative path below. A
					// missing hive location makes getChildText return null here, and such a
					// notification is skipped.
					if (location == null || !location.toLowerCase().endsWith(".xml")) {
						// only findings in XML hive files are imported
						return;
					}

					location = getChildText(ESPCopElement.WSPRelativeLocation);
					ESpCopSeverity severity = getEnumAttribute(ESPCopAttribute.Severity, ESpCopSeverity.class);
					String message = getChildText(ESPCopElement.Message);
					int lineNumber = getChildTextAsInteger(ESPCopElement.LineNumber);
					createSpCopFinding(message, location, ruleId, lineNumber, severity);
				}

				private String buildRuleId() {
					String checkId = getStringAttribute(ESPCopAttribute.CheckID);
					String name = getStringAttribute(ESPCopAttribute.Name);
					String severity = getStringAttribute(ESPCopAttribute.Severity);
					// Example: name "X", check id "C1", severity "Error" in group "G" gives "X
					// (C1) [Error, G]". The visitor group name keeps equal checks from different
					// groups apart.
					return name + " (" + checkId + ") [" + severity + ", " + visitorGroupName + "]";
				}

				/**
				 * Returns the int value of the text of the child element with the given element
				 * name. If no child with the element name exists, -1 is returned.
				 */
				private int getChildTextAsInteger(ESPCopElement element) {
					String text = getChildText(element);
					// A missing or non-numeric line number becomes -1 rather than failing the
					// whole report, so that finding carries line -1.
					if (text != null) {
						try {
							return Integer.parseInt(text);
						} catch (NumberFormatException e) {
							ReportParserBase.LOGGER.warn("Invalid integer value: " + text);
							return -1;
						}
					}
					return -1;
				}
			}

			@Override
			protected String getLocation() {
				return "SPCop report";
			}
		}

	}

	/** Holds a SPCop finding*/
	private class SPCopFinding {

		private final String message;
		private final String location;
		private final String ruleId;
		private final int lineNumber;
		private final ESpCopSeverity severity;

		/** Constructor. */
		public SPCopFinding(String message, String location, String ruleId, int lineNumber, ESpCopSeverity severity) {
			super();
			this.message = message;
			this.location = location;
			this.ruleId = ruleId;
			this.lineNumber = lineNumber;
			this.severity = severity;
		}

		/** Returns the backing value of field <code>severity</code>. */
		public ESpCopSeverity getSeverity() {
			return severity;
		}

		/** Returns the backing value of field <code>lineNumber</code>. */
		public int getLineNumber() {
			return lineNumber;
		}

		/** Returns the backing value of field <code>location</code>. */
		public String getLocation() {
			return location;
		}

		/** Returns the backing value of field <code>ruleId</code>. */
		public String getRuleId() {
			return ruleId;
		}

		/** Returns the backing value of field <code>message</code>. */
		public String getMessage() {
			return message;
		}

	}
}
