/*
 * Edits an XML configuration document in place, in two independent XPath steps. The first finds a
 * name element of an analysis group whose text is exactly 'Reviews' and removes the whole group
 * element that contains it. The second finds a group name with the text 'Manual Inspection' and
 * changes that text to "Code review". Each step handles only its first match and does nothing when
 * there is no match.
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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Removes the Reviews analysis group and renames the Manual Inspection analysis group. */
public class MigrationVersion49ReviewAnalysisGroups implements IXmlMigration {

	/**
	 * Selects the name child elements, anywhere in the document, whose entire text equals
	 * 'Reviews'; the group itself is their parent.
	 */
	private static final String CRUCIBLE_REVIEWS_GROUP_PATH = "//org.solmerio.engine.index.configuration"
			+ ".instance.AnalysisGroup/name[text()='Reviews']";
	private static final String REVIEWS_GROUP_PATH = "//org.solmerio.engine.index.configuration"
			+ ".instance.AnalysisGroup/name[text()='Manual Inspection']";

	@Override
	public void migrate(Document document) throws MigrationException {
		XPath xPath = XPathFactory.newInstance().newXPath();
		try {
			NodeList crucibleGroups = (NodeList) xPath.evaluate(CRUCIBLE_REVIEWS_GROUP_PATH, document,
					XPathConstants.NODESET);
			if (crucibleGroups.getLength() > 0) {
				Node crucibleGroup = crucibleGroups.item(0);
				Element groupElement = (Element) crucibleGroup.getParentNode();
				// The parent of the name is the group element, so the whole group is removed, not
				// just its name.
				XMLUtils.removeElement(groupElement);
			}

			NodeList inspectionGroups = (NodeList) xPath.evaluate(REVIEWS_GROUP_PATH, document,
					XPathConstants.NODESET);
			if (inspectionGroups.getLength() > 0) {
				Element inspectionGroup = (Element) inspectionGroups.item(0);
				// Replaces the whole text of the name element, so the group keeps all its other
				// children.
				inspectionGroup.setTextContent("Code review");
			}
		} catch (XPathExpressionException e) {
			// An invalid XPath expression is reported as a MigrationException.
			throw new MigrationException(e);
		}
	}

}
