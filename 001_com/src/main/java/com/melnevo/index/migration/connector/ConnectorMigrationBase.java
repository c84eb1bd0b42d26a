package com.melnevo.index.migration.connector;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.migration.ConfigurationMigrationBase;

import java.util.List;

import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base for XML configuration migrations that apply only to connectors of one type. Subclasses
 * receive each matching connector element in turn; elements of other types are left untouched.
 */
public abstract class ConnectorMigrationBase extends ConfigurationMigrationBase {

	/** The name of the connector configuration in the configuration tree. */
	public static final String CONNECTOR_ELEMENT_NAME = "org.solmerio.engine.index.configuration.instance.ConnectorConfiguration";

	/** The name of the type option in the connector configuration. */
	public static final String TYPE_ELEMENT_NAME = "type";

	/** The type of connector */
	private final String connectorType;

	/**
	 * Constructor
	 * 
	 * @param connectorType The connector type string to identify if the migration is relevant for a certain
	 *                      connector.
	 */
	public ConnectorMigrationBase(String connectorType) {
		this.connectorType = connectorType;
	}

	/** Getter for the connector type. */
	public String getConnectorType() {
		return connectorType;
	}

	@Override
	public void migrate(Document document) throws MigrationException {
		// Collects every connector element anywhere in the document, not only direct children of
		// the root.
		List<Element> connectorElements = XMLUtils.elementNodes(document.getElementsByTagName(CONNECTOR_ELEMENT_NAME));

		for (Element connectorElement : connectorElements) {
			if (hasConnectorType(connectorElement)) {
				migrate(document, connectorElement);
			}
		}

	}

	/** Returns true if the connector element is of the connector type that this migration is responsible for. */
	private boolean hasConnectorType(Element connectorElement) throws MigrationException {
		Element typeElement = XMLUtils.getNamedChild(connectorElement, TYPE_ELEMENT_NAME);
		if (typeElement == null) {
			// A connector without a type element aborts the whole migration rather than being
			// skipped.
			throw new MigrationException("Connector without type!");
		}
		// Exact, case-sensitive comparison of the type text with the configured type, so
		// surrounding whitespace in the element makes it not match.
		return typeElement.getTextContent().equals(connectorType);
	}

	/** Performs the migration on the given connector element, which is of the expected type. */
	public abstract void migrate(Document document, Element connectorElement) throws MigrationException;

}
