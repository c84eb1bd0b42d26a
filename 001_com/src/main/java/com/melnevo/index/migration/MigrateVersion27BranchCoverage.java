/*
 * Removes the first "Branch Coverage" option entry from a serialized configuration unless the
 * configured analysis tools include one that can report branch coverage. The XML is parsed into a
 * DOM, the tool elements are read with an XPath query, and containsToolWithBranchCoverage compares
 * their text with the names of TestCoverageConfiguration.COVERAGE_TOOLS_WITH_BRANCH_COVERAGE. The
 * document is printed back to a string whether or not anything was removed.
 */
package com.melnevo.index.migration;

import com.melnevo.core.migration.IXmlMigrator;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.configuration.TestCoverageConfiguration;

import java.io.IOException;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Removes the option Branch coverage if Coverage is not analyzed by one of the
 * {@link TestCoverageConfiguration#COVERAGE_TOOLS_WITH_BRANCH_COVERAGE} tools.
 */
public class MigrateVersion27BranchCoverage implements IXmlMigrator {

	/** This xPath points to the Branch Coverage option. */
	private static final String BRANCH_COVERAGE_OPTIONS_PATH = "//entry[string=\"Branch Coverage\"]";

	/** The instance used to execute the xPath queries. */
	private static final XPath XPATH = XPathFactory.newInstance().newXPath();

	@Override
	public String migrate(String xml) throws MigrationException {
		try {
			Document doc = XMLUtils.parse(XMLUtils.toInputSource(xml));
			// The path is relative to the document node, so it only matches when the root element
			// is the version container. A configuration with no tools yields an empty list, which
			// counts as "no branch coverage tool" and leads to removal.
			NodeList analysisTools = (NodeList) XPATH.evaluate(
					"com.melnevo.core.migration.MelnevoVersionContainer/payload/tools/org.solmerio.engine.index.configuration.model.EAnalysisTool",
					doc, XPathConstants.NODESET);

			if (!containsToolWithBranchCoverage(analysisTools)) {
				// Evaluated as NODE, this returns only the first matching entry in document order,
				// or null when there is none.
				Node branchCoverageOption = (Node) XPATH.evaluate(BRANCH_COVERAGE_OPTIONS_PATH, doc,
						XPathConstants.NODE);
				if (branchCoverageOption != null) {
					branchCoverageOption.getParentNode().removeChild(branchCoverageOption);
				}
			}

			return XMLUtils.print(doc);
		} catch (XPathExpressionException | TransformerException | SAXException | IOException e) {
			// Parse, XPath and printing failures are all wrapped into one MigrationException.
			throw new MigrationException(e);
		}
	}

	/** Checks if any of the analysisTools may provide branch coverage. */
	private static boolean containsToolWithBranchCoverage(NodeList analysisToolNode) {
		// Tools are compared by their toString form because the DOM holds each tool only as
		// element text.
		Set<String> toolsWithBranchCoverage = TestCoverageConfiguration.COVERAGE_TOOLS_WITH_BRANCH_COVERAGE.stream()
				.map(Object::toString).collect(Collectors.toSet());
		for (int i = 0; i < analysisToolNode.getLength(); i++) {
			if (toolsWithBranchCoverage.contains(analysisToolNode.item(i).getTextContent())) {
				return true;
			}
		}
		return false;
	}

}
