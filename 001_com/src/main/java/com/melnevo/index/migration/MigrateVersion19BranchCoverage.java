package com.melnevo.index.migration;

import com.melnevo.core.migration.IXmlMigrator;
import com.melnevo.core.migration.MigrationException;

import java.io.IOException;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Enables the Branch Coverage option in the Testing group for configurations
 * that use the CTC test coverage tool, unless the option is already present.
 */
public class MigrateVersion19BranchCoverage implements IXmlMigrator {

	/** XPath for retrieving the connectors analysis tools nodes */
	final static String ANALYSIS_TOOLS_PATH = "com.melnevo.core.migration.MelnevoVersionContainer/payload/tools" +
			"/org.solmerio.engine.index.configuration.model.EAnalysisTool";

	/** XPath for retrieving the analysis group options node */
	private final static String ANALYSIS_GROUP_OPTIONS_PATH =
			"com.melnevo.core.migration.MelnevoVersionContainer/payload/qualityIndicators" +
					"/org.solmerio.engine.index.configuration.instance.QualityIndicator[name = 'Testing']" +
					"/groups/org.solmerio.engine.index.configuration.instance.AnalysisGroup/options";

	/** String representing the name of the entry for enabling/disabling the branch coverage option */
	private static final String BRANCH_COVERAGE_NAME = "Branch Coverage";

	/** XPath object for navigating through the XML */
	private static final XPath XPATH = XPathFactory.newInstance().newXPath();

	@Override
	public String migrate(
			String xml)
			throws MigrationException {
		try {
			Document doc = XMLUtils.parse(XMLUtils.toInputSource(xml));
			NodeList analysisTools = (NodeList) XPATH
					.evaluate(ANALYSIS_TOOLS_PATH, doc, XPathConstants.NODESET);
			// Only configurations with the CTC tool are changed; all others are written back
			// reformatted.
			if (containsCTC(analysisTools)) {
				// Assumes a Testing quality indicator with an analysis group exists. Otherwise
				// this is null: a null context in the next lookup raises an XPath exception, or
				// appending fails.
				Node analysisGroupOptions =
						(Node) XPATH
								.evaluate(ANALYSIS_GROUP_OPTIONS_PATH, doc, XPathConstants.NODE);

				// An existing entry is left as it is, whatever its value, so running this again
				// changes nothing.
				Node existingBranchCoverageOption = getExistingBranchCoverageOption(analysisGroupOptions);
				if (existingBranchCoverageOption != null) {
					// Branch Coverage is already set up, so we should not change anything
					return XMLUtils.print(doc);
				}

				Node branchCoverageEnabledNode = createBranchCoverageEnabledNode(doc);
				analysisGroupOptions.appendChild(branchCoverageEnabledNode);

			}

			return XMLUtils.print(doc);
		} catch (XPathExpressionException | TransformerException | SAXException | IOException e) {
			throw new MigrationException(e);
		}
	}

	/**
	 * Checks if the analysisToolNodes contains CTC
	 */
	private static boolean containsCTC(NodeList analysisToolNode) {
		for (int i = 0; i < analysisToolNode.getLength(); i++) {
			// Compares the node text with the enum's toString, which therefore has to match the
			// stored text.
			if (analysisToolNode.item(i).getTextContent().equals(EAnalysisTool.CTC_TESTCOVERAGE.toString())) {
				return true;
			}
		}
		return false;
	}

	/** Returns the existing branchCoverage option node from the testing group of the connector if present */
	private static Node getExistingBranchCoverageOption(Node analysisGroupOptions)
			throws XPathExpressionException {
		// Matches an entry if any of its string children equals the name.
		String existingBranchCoverageOptionPath =
				"entry" +
						"[string = '" + BRANCH_COVERAGE_NAME + "']";
		return (Node) XPATH
				.evaluate(existingBranchCoverageOptionPath, analysisGroupOptions, XPathConstants.NODE);
	}

	/** Creates an option entry that enables Branch Coverage */
	private static Node createBranchCoverageEnabledNode(Document doc) {
		// The name string has to come before the value string, as in other option entries.
		Node entry = doc.createElement("entry");
		String stringTag = "string";
		Element nameElement = doc.createElement(stringTag);
		Element valueElement = doc.createElement(stringTag);
		nameElement.appendChild(doc.createTextNode(BRANCH_COVERAGE_NAME));
		valueElement.appendChild(doc.createTextNode("true"));
		entry.appendChild(nameElement);
		entry.appendChild(valueElement);
		return entry;
	}
}
