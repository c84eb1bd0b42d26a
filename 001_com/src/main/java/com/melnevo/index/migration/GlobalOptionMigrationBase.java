package com.melnevo.index.migration;

import com.melnevo.core.migration.MigrationException;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base class for migrations of global options in the analysis profile
 */
public abstract class GlobalOptionMigrationBase extends ConfigurationMigrationBase {

	/** XPath query to find the entry element of the global option */
	private final XPathExpression xPathQuery;

	/** The name of the global option that should be migrated */
	private String globalOptionName;

	/** Constructor */
	public GlobalOptionMigrationBase(
			String globalOptionName)
			throws MigrationException {
		try {
			this.globalOptionName = globalOptionName;
			// The option name is inserted into the XPath literal unescaped, so a name containing a
			// single quote does not compile and surfaces as a MigrationException.
			xPathQuery =
					XPathFactory.newInstance().newXPath()
							.compile("com.melnevo.core.migration.MelnevoVersionContainer" +
									"/payload/options/entry[string[1]='"
									+ globalOptionName + "']");
		} catch (XPathExpressionException e) {
			throw new MigrationException(e);
		}
	}

	/**
	 * Migrates the global option in the given analysis profile document: renames
	 * it and transforms its value, or removes it if no new name is given
	 */
	public void migrate(
			Document document)
			throws MigrationException {
		try {
			// Only the first matching entry is migrated.
			Element optionNode = (Element) xPathQuery.evaluate(document, XPathConstants.NODE);
			if (optionNode == null) {
				// option not configured
				return;
			}
			// Selects all descendant elements in document order, so item 0 is the name and item 1
			// is the value string.
			NodeList childElements = optionNode.getElementsByTagName("*");
			Node nameNode = childElements.item(0);
			// Fails when the first descendant element is not the name that was matched.
			if (!globalOptionName.equals(nameNode.getTextContent())) {
				throw new MigrationException("Could not migrate analysis profile because GlobalOptionMigrator "
						+ "failed to locate the name/value elements in option " + globalOptionName);
			}
			String newName = transformOptionName();
			if (newName != null) {
				nameNode.setTextContent(newName);

				// Assumes the entry has a second element; if it does not, item returns null and
				// the next line throws.
				Node valueNode = childElements.item(1);
				String newValue = transformOptionValue(valueNode.getTextContent());
				valueNode.setTextContent(newValue);
			} else {
				XMLUtils.removeElement(optionNode);
			}
		} catch (XPathExpressionException e) {
			throw new MigrationException(e);
		}
	}

	/** String to be used as new name of the option or null if it should be deleted */
	protected abstract String transformOptionName();

	/**
	 * Inherit functions should override transformOptionValue to specify how the
	 * option's value shall be migrated
	 */
	protected abstract String transformOptionValue(String textContent);
}
