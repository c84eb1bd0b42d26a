package com.melnevo.index.migration;

import com.melnevo.core.migration.IXmlMigration;
import com.melnevo.core.migration.MigrationException;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Splits the "Simulink Metrics" analysis group into one analysis group per
 * metric option. Each new group is named after the metric and contains the
 * option entry of that metric. The old group is removed afterwards.
 */
public class MigrateVersion30SimulinkMetrics implements IXmlMigration {

	/** XPath used to query nodes in the configuration */
	private static final XPath XPATH = XPathFactory.newInstance().newXPath();

	/** XPath pointing to the name node of the "Simulink Metrics" analysis group. */
	private static final String GROUP_PATH = "//org.solmerio.engine.index.configuration.instance.AnalysisGroup/name[text()='Simulink Metrics']";

	@Override
	public void migrate(Document document) throws MigrationException {
		try {
			NodeList analysisGroups = (NodeList) XPATH.evaluate(GROUP_PATH, document, XPathConstants.NODESET);
			// No Simulink Metrics group means nothing to split.
			if (analysisGroups.getLength() == 0) {
				return;
			}

			// Only the first such group is split; the query matches its name node, so the parent
			// is the group itself.
			Element simulinkMetricsAnalysisGroup = (Element) analysisGroups.item(0).getParentNode();
			// elementNodes takes a snapshot, so moving entries out of the group during the loop
			// does not disturb the iteration.
			for (Element entry : XMLUtils.elementNodes(simulinkMetricsAnalysisGroup.getElementsByTagName("entry"))) {
				// The first string child of an entry is the metric name, used as the new group's
				// name.
				String metricName = XMLUtils.getNamedChildContent(entry, "string");

				// Create a separate analysis group for the metric and move its option entry there
				Element newGroup = document.createElement("org.solmerio.engine.index.configuration.instance.AnalysisGroup");
				// Each new group is a sibling of the old one, so it stays in the same group list.
				simulinkMetricsAnalysisGroup.getParentNode().appendChild(newGroup);

				Element newName = document.createElement("name");
				newName.setTextContent(metricName);
				newGroup.appendChild(newName);

				Element newOptions = document.createElement("options");
				newGroup.appendChild(newOptions);

				// Moving the entry keeps its key and value intact rather than copying it.
				entry.getParentNode().removeChild(entry);
				newOptions.appendChild(entry);
			}

			simulinkMetricsAnalysisGroup.getParentNode().removeChild(simulinkMetricsAnalysisGroup);
		} catch (XPathExpressionException e) {
			throw new MigrationException(e);
		}
	}
}
