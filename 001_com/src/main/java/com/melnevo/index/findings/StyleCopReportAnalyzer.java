/*
 * Turns a StyleCop XML report into findings keyed by uniform path. loadReport stores the prefix of
 * the temporary directory. The inner reader then parses the report text and hands every Violation
 * element to ViolationProcessor. Each violation is either logged as an error (SA0, SA0001),
 * dropped when its path cannot be resolved, or added as a finding. The findings map is never
 * cleared, so a second loadReport on one instance also returns the earlier findings.
 */
package com.melnevo.index.findings;

import java.io.IOException;
import java.util.Optional;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.util.XMLReaderBase;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.dotnet.stylecop.EStyleCopAttribute;
import org.solmerio.engine.dotnet.stylecop.EStyleCopElement;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.IXMLElementProcessor;

/**
 * A {@link FindingReportAnalyzerBase} for StyleCop reports.
 */
public class StyleCopReportAnalyzer extends FindingReportAnalyzerBase {

	private final ILogger logger;

	/** Maps uniform path to findings. */
	private final ListMap<String, IndexFinding> findings = new ListMap<>();
	/**
	 * Set by loadReport before parsing and read for every violation to shorten its source path.
	 */
	private String reportPathPrefix;

	/** Constructor. */
	public StyleCopReportAnalyzer(PathLookupIndex pathLookupIndex, ILogger logger) {
		super(pathLookupIndex);
		this.logger = logger;
	}

	/** Loads and parses a StyleCop report. */
	public ListMap<String, IndexFinding> loadReport(String report, String reportPathPrefix) throws SolmeRioException {
		this.reportPathPrefix = reportPathPrefix;
		new StyleCopFileReader(report).parse();
		return findings;
	}

	/**
	 * A simple XML reader for the StyleCop result.
	 */
	private class StyleCopFileReader extends XMLReaderBase<EStyleCopElement, EStyleCopAttribute, SolmeRioException> {

		/** Constructor. */
		public StyleCopFileReader(String report) {
			super(report, EStyleCopAttribute.class);
		}

		/** Parse. */
		public void parse() throws SolmeRioException {
			parseAndWrapExceptions();
			// Runs after parsing, since it walks the elements parsed from the report.
			createFindings();
		}

		/**
		 * Create the findings from the violations read from the report.
		 */
		private void createFindings() throws SolmeRioException {
			processDecendantElements(new ViolationProcessor());
		}

		/** {@link IXMLElementProcessor} for violation elements. */
		public class ViolationProcessor implements IXMLElementProcessor<EStyleCopElement, SolmeRioException> {

			/** {@inheritDoc} */
			@Override
			public EStyleCopElement getTargetElement() {
				return EStyleCopElement.Violation;
			}

			/** {@inheritDoc} */
			public void process() throws SolmeRioException {
				try {
					String ruleName = getNonEmptyStringAttribute(EStyleCopAttribute.Rule);
					String ruleId = getNonEmptyStringAttribute(EStyleCopAttribute.RuleId);
					String message = getText();
					int lineNumber = getIntAttribute(EStyleCopAttribute.LineNumber);

					// These rule ids are compared ignoring case and are only logged as errors,
					// never turned into findings.
					if (ruleId.equalsIgnoreCase("SA0") || ruleId.equalsIgnoreCase("SA0001")) {
						logger.error(message);
						return;
					}

					String source = getStringAttribute(EStyleCopAttribute.Source);

					// The report refers to files in the temporary listing directory, so the
					// temporary prefix is stripped before looking up the uniform path.
					source = StringUtils.stripPrefix(source, StringUtils.ensureEndsWith(reportPathPrefix, "/"));
					// For example, with prefix /tmp/w the source /tmp/w/src/A.cs is looked up as
					// src/A.cs.
					Optional<String> uniformPath = pathLookupIndex.lookupBestPath(source);

					// A violation whose path the index cannot resolve is skipped without a
					// message.
					if (uniformPath.isPresent()) {
						addFinding(ruleName, ruleId, uniformPath.get(), message, lineNumber);
					}
				} catch (IOException e) {
					throw new SolmeRioException(e);
				}
			}

			/** Creates and adds a single finding. */
			private void addFinding(String ruleName, String ruleId, String uniformPath, String message, int lineNumber) {
				// For example, rule SomeRule with id SA1000 gives the id SomeRule (SA1000).
				String fullRuleId = ruleName + " (" + ruleId + ")";

				IndexFinding finding;
				// SA1633 gets a location for the whole file. Every other rule gets a text region
				// on the reported line only, with start and end line equal and both offsets -1.
				if (ruleId.equalsIgnoreCase("SA1633")) {
					finding = new IndexFinding(fullRuleId, "stylecop", message, new ElementLocation(uniformPath, uniformPath));
				} else {
					finding = new IndexFinding(fullRuleId, "stylecop", message, new TextRegionLocation(uniformPath, uniformPath,
							-1, -1, lineNumber, lineNumber));
				}
				finding.setProperty("Rule ID", ruleId);
				finding.setProperty("Rule name", ruleName);
				// One uniform path can collect several findings.
				findings.add(uniformPath, finding);
			}
		}

		/** {@inheritDoc} */
		protected String getLocation() {
			// The reader parses report text rather than a file, so a fixed label is given.
			return "report";
		}
	}

}
