/*
 * Converts an XML static-analysis report into text-region findings. parseReport first reads the
 * rule definitions from the same report text to map the report's rule IDs onto internal rule IDs,
 * then streams the report through SAX, turning each StdViol or FlowViol element with location type
 * sr into a violation record. collectFindings maps each record's line and column range to a region
 * in the resolved file and emits a finding under the internal rule ID. Records whose path, region
 * or rule cannot be resolved are skipped.
 */
package com.melnevo.index.report.parser;

import com.melnevo.index.report.base.OffsetConvertingFindingReportParserBase;
import com.melnevo.index.upload.parasoft.ParasoftCppTestRule;
import com.melnevo.index.upload.parasoft.ParasoftCppTestRuleParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Report parser for Parasoft C/C++ Test.
 */
public class ParasoftCppTestReportParser extends OffsetConvertingFindingReportParserBase {

	/**
	 * Filled during parseReport and read by collectFindings.
	 */
	private final List<ParasoftCppTestViolation> violations = new ArrayList<>();

	@Override
	protected void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
		try {
			// Cleared first so that parsing again does not keep records from an earlier report.
			violations.clear();
			// The report text is read twice: once for the rule definitions and once by the SAX
			// handler built from them.
			XMLUtils.parseSAX(report,
					new ParasoftFindingsHandler(new ParasoftCppTestRuleParser().parse(report)));
		} catch (SAXException | IOException e) {
			throw new ReportParserException(e);
		}
	}

	@Override
	protected void collectFindings() throws StorageException {
		for (ParasoftCppTestViolation violation : violations) {
			Optional<String> path = resolvePath(violation.file);
			if (!path.isPresent()) {
				continue;
			}
			Optional<TextRegionLocation> location = createTextRegionLocation(
					path.get(), violation.startLine, violation.startColumn, violation.endLine, violation.endColumn);
			// The region could not be mapped onto the file text, so the violation is logged and
			// skipped.
			if (!location.isPresent()) {
				LOGGER.error(
						"Ignored violation '" + violation.message + "' in '" + path.get()
								+ "' because its line location could not be mapped.");
				continue;
			}
			// This is the mapped Melnevo rule id, not the Parasoft id from the report.
			String ruleId = violation.rule;
			// Null when the report's rule ID is not listed in any rule definition.
			if (ruleId == null) {
				LOGGER.error("Ignored violation '" + violation.message + "' in '" + path.get()
						+ "' because its rule is not listed in the rule definitions.");
				continue;
			}
			DetachedFinding finding = createFindingWithLocation(
					ruleId,
					ruleId, EAnalysisTool.PARASOFT_CPP_TEST.getName(), violation.message, location.get());
			// The internal rule ID is also attached as a property named Rule ID.
			finding.setProperty("Rule ID", ruleId);
			addFindingForPath(path.get(), finding);
		}
	}

	private class ParasoftFindingsHandler extends DefaultHandler {

		/** Map from Parasoft rule identifiers to Melnevo rule identifiers. */
		private final Map<String, String> parasoftRuleToMelnevoRule = new HashMap<>();

		/**
		 * Inverts the definitions so that several report IDs can point to one internal rule; if a
		 * report ID is listed under several rules, the one visited last wins.
		 */
		public ParasoftFindingsHandler(Map<String, ParasoftCppTestRule> rules) {
			for (ParasoftCppTestRule rule : rules.values()) {
				rule.getParasoftRuleIds()
						.forEach(parasoftId -> parasoftRuleToMelnevoRule.put(parasoftId, rule.getId()));
			}
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			// Only start tags matter, since everything a violation needs is held in its
			// attributes.
			switch (localName) {
			case "StdViol":
			case "FlowViol":
				handleViloation(attributes);
				break;
			default:
				// ignore
				break;
			}
		}

		/** Handles a single StdViol or FlowViol element at the start tag. */
		private void handleViloation(Attributes attributes) {
			String locationType = attributes.getValue("locType");
			// Only the sr location type is accepted; any other value, or a missing one, skips the
			// element.
			if (!"sr".equals(locationType)) {
				LOGGER.error("Skipping violation with unsupported location type of " + locationType);
				return;
			}
			try {
				violations.add(new ParasoftCppTestViolation(attributes, parasoftRuleToMelnevoRule));
			} catch (NumberFormatException e) {
				LOGGER.error("Skipped violation with invalid numbers in offsets: " + e.getMessage(), e);
			}
		}
	}

	private static class ParasoftCppTestViolation {

		private final String message;

		private final String file;

		private final String rule;

		private int startLine;

		private int endLine;

		private int startColumn;

		private int endColumn;

		public ParasoftCppTestViolation(Attributes attributes, Map<String, String> parasoftRuleToMelnevoRule) {
			this.message = attributes.getValue("msg");
			this.file = attributes.getValue("locFile");
			// Stores the internal ID, or null for an unknown rule, which collectFindings then
			// skips.
			this.rule = parasoftRuleToMelnevoRule.get(attributes.getValue("rule"));
			// The offsets are parsed here, so a bad value aborts construction before the record is
			// added.
			this.startLine = Integer.parseInt(attributes.getValue("locStartln"));
			this.endLine = Integer.parseInt(attributes.getValue("locEndLn"));
			this.startColumn = Integer.parseInt(attributes.getValue("locStartPos"));
			this.endColumn = Integer.parseInt(attributes.getValue("locEndPos"));
		}
	}

}
