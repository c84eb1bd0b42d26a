/*
 * Finds every AnalysisGroup element in the document with XPath and rewrites the name child of each
 * group named 'Python 2 Combatibility', 'Python 3 Combatibility' or 'Python 2 and 3 Combatibility'
 * to the 'Compatibility' spelling. Other names are untouched, and an invalid XPath expression
 * surfaces as a MigrationException.
 */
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

/** Migration to fix typos and standardize naming. */
public class PythonCompatibilityGroupMigration implements IXmlMigration {
	
	/**
	 * The leading // matches the element at any depth, not only directly under the root.
	 */
	private static final String GROUP_PATH = "//org.solmerio.engine.index.configuration.instance.AnalysisGroup";

	@Override
	public void migrate(Document document) throws MigrationException {
		XPath xPath = XPathFactory.newInstance().newXPath();
		try {
			NodeList analysisGroups = (NodeList) xPath.evaluate(GROUP_PATH, document, XPathConstants.NODESET);
			for (int i = 0; i < analysisGroups.getLength(); i++) {
				Element nameElement = XMLUtils.getNamedChild((Element) analysisGroups.item(i), "name");
				// Matching is exact and case-sensitive, so a name with extra spaces or different
				// casing is not changed.
				if ("Python 2 Combatibility".equals(nameElement.getTextContent())) {
					nameElement.setTextContent("Python 2 Compatibility");
				} else if ("Python 3 Combatibility".equals(nameElement.getTextContent())) {
					nameElement.setTextContent("Python 3 Compatibility");
				} else if ("Python 2 and 3 Combatibility".equals(nameElement.getTextContent())) {
					nameElement.setTextContent("Python 2 and 3 Compatibility");
				}
			}
		} catch (XPathExpressionException e) {
			throw new MigrationException(e);
		}
	}

}
