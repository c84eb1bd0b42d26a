package com.melnevo.core.migration.migrators;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.XMLMigrator;

import java.util.function.Consumer;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base class of migrations of dashboards. A dashboard (or dashboard template)
 * descriptor is stored as XML whose element {@value #DESCRIPTOR_JSON_ELEMENT}
 * holds the dashboard itself as JSON: {@code {"widgets": [{"widget-id": ...,
 * <parameter name>: <value>, ...}, ...]}}.
 */
public abstract class DashboardMigratorBase {

	/** Name of the XML element holding the dashboard JSON. */
	public static final String DESCRIPTOR_JSON_ELEMENT = "descriptorJSON";

	/** Key of the widget list in the dashboard JSON. */
	protected static final String WIDGETS_KEY = "widgets";

	/** Key of the widget type in a widget. */
	protected static final String WIDGET_ID_KEY = "widget-id";

	/** Mapper for the dashboard JSON; keeps the order of the keys. */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** A migration of the dashboard JSON. */
	@FunctionalInterface
	public interface IJsonMigration {

		/** Returns the migrated dashboard JSON. */
		String migrate(String json) throws MigrationException;
	}

	/**
	 * Applies the given migration to the dashboard JSON in the given descriptor
	 * XML and returns the migrated XML. XML without dashboard JSON is returned
	 * unchanged.
	 */
	public static String migrateJsonInDescriptorXml(String xml, IJsonMigration jsonMigration)
			throws MigrationException {
		Document document = XMLMigrator.parse(xml);
		NodeList descriptorJsonElements = document.getElementsByTagName(DESCRIPTOR_JSON_ELEMENT);
		// The input is returned as it is, so XML without dashboard JSON is not reformatted by the
		// printer.
		if (descriptorJsonElements.getLength() == 0) {
			return xml;
		}
		// Every descriptorJSON element is migrated, not only the first.
		for (int i = 0; i < descriptorJsonElements.getLength(); i++) {
			Node element = descriptorJsonElements.item(i);
			// The JSON is stored as text content, so the printer escapes it again when writing the
			// XML.
			element.setTextContent(jsonMigration.migrate(element.getTextContent()));
		}
		return XMLMigrator.print(document);
	}

	/**
	 * Applies the given migration to each widget (JSON object) of the given
	 * dashboard JSON and returns the migrated JSON.
	 */
	protected static String migrateWidgets(String json, Consumer<ObjectNode> widgetMigration)
			throws MigrationException {
		JsonNode dashboard;
		try {
			dashboard = MAPPER.readTree(json);
		} catch (JsonProcessingException e) {
			throw new MigrationException("Invalid dashboard JSON: " + e.getMessage(), e);
		}
		JsonNode widgets = dashboard.get(WIDGETS_KEY);
		// JSON without a widget array is returned unchanged, keeping its formatting.
		if (widgets == null || !widgets.isArray()) {
			return json;
		}
		for (JsonNode widget : widgets) {
			// Entries that are not objects are left as they are.
			if (widget.isObject()) {
				// The consumer changes the widget in place, and the whole tree is written
				// afterwards.
				widgetMigration.accept((ObjectNode) widget);
			}
		}
		try {
			// The output is compact, so the input's whitespace is lost even when no widget
			// changed.
			return MAPPER.writeValueAsString(dashboard);
		} catch (JsonProcessingException e) {
			throw new MigrationException("Could not write dashboard JSON: " + e.getMessage(), e);
		}
	}

	/**
	 * Applies the given JSON migration to a dashboard given either as descriptor
	 * XML or directly as JSON.
	 */
	protected static String migrateXmlOrJson(String content, IJsonMigration jsonMigration)
			throws MigrationException {
		// Content starting with < after trimming is taken as descriptor XML; anything else counts
		// as bare JSON.
		if (content.trim().startsWith("<")) {
			return migrateJsonInDescriptorXml(content, jsonMigration);
		}
		return jsonMigration.migrate(content);
	}

	/**
	 * Returns the name of the widget parameter that matches the given name ignoring
	 * case (parameters appear capitalized or in lower case) or null.
	 */
	protected static String findParameterName(ObjectNode widget, String parameterName) {
		// If both spellings occur, the first key matching ignoring case wins. The actual spelling
		// is returned, so the widget can be changed under its own key.
		var names = widget.fieldNames();
		while (names.hasNext()) {
			String name = names.next();
			if (name.equalsIgnoreCase(parameterName)) {
				return name;
			}
		}
		return null;
	}
}
