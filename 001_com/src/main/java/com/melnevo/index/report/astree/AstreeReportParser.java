package com.melnevo.index.report.astree;

import com.melnevo.index.configuration.tools.message.AstreeMessageManager;
import com.melnevo.index.report.base.FindingCollectingReportParserBase;
import com.melnevo.index.report.parser.ReportParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Parses the XML alarm reports of Astree. Each <code>alarm</code> element (at any depth) is one finding: its
 * attribute <code>type</code> is the rule id known to {@link AstreeMessageManager}, <code>file</code> and
 * <code>line</code> give the location and <code>message</code> (or else the element's text) the finding message.
 * Alarms of unknown types, without file or in files that cannot be resolved are skipped.
 */
public class AstreeReportParser extends FindingCollectingReportParserBase {

	/** The alarm elements of the report. */
	private List<Element> alarms = new ArrayList<>();

	/** The message manager. */
	private AstreeMessageManager messageManager;

	@Override
	protected void resetState() {
		// Replaces the list rather than clearing it, so alarms from an earlier parse do not carry
		// over.
		alarms = new ArrayList<>();
	}

	@Override
	public void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
		try {
			Document document = XMLUtils.parse(XMLUtils.toInputSource(report));
			// Appends, so reports parsed before collecting add up. getElementsByTagName finds
			// alarms at any depth.
			alarms.addAll(XMLUtils.elementNodes(document.getElementsByTagName("alarm")));
			// Set only after the report parsed, and collectFindings needs it for every alarm.
			messageManager = AstreeMessageManager.getInstance();
		} catch (SAXException | IOException e) {
			throw new ReportParserException("Error when parsing Astree report.", e);
		} catch (ProjectConfigurationException e) {
			throw new ReportParserException("Problem occurred when configuring message manager: " + e.getMessage(), e);
		}
	}

	@Override
	protected void collectFindings() throws StorageException {
		for (Element alarm : alarms) {
			String ruleId = alarm.getAttribute("type");
			String file = alarm.getAttribute("file");
			// Checked before the rule, so an alarm without a file is logged as such even when its
			// type is unknown.
			if (StringUtils.isEmpty(file)) {
				LOGGER.warn("No file given for Astree alarm of type '" + ruleId + "'.");
				continue;
			}
			if (!messageManager.hasRule(ruleId)) {
				LOGGER.warn("Unknown alarm type '" + ruleId + "' in uploaded Astree report.");
				continue;
			}
			Optional<String> pathInMelnevo = resolvePath(file);
			if (!pathInMelnevo.isPresent()) {
				continue;
			}
			String message = alarm.getAttribute("message");
			if (StringUtils.isEmpty(message)) {
				// A missing attribute reads as an empty string, so the element text is the
				// fallback. That text may be empty too.
				message = alarm.getTextContent().trim();
			}
			DetachedFinding finding = createFindingWithLocation(ruleId, messageManager.getFindingsGroupNameFor(ruleId),
					messageManager.getFindingCategoryName(), message,
					createLineLocation(pathInMelnevo.get(), parseLine(alarm.getAttribute("line"))));
			addFindingForPath(pathInMelnevo.get(), finding);
		}
	}

	/** Returns the given line number; a missing, malformed or non-positive one is taken as the first line. */
	private static int parseLine(String line) {
		try {
			// For example, "0" or "-3" give 1 and " 12 " gives 12. An empty attribute fails to
			// parse and also gives 1.
			return Math.max(1, Integer.parseInt(line.trim()));
		} catch (NumberFormatException e) {
			return 1;
		}
	}
}
