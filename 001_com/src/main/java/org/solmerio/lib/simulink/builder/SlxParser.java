package org.solmerio.lib.simulink.builder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads the XML parts of Simulink model files in SLX format (zip files) into {@link ModelSection}s.
 * Elements become sections, attributes and "P" elements ({@code <P Name="x">value</P>}) become
 * parameters, and the content of "Children" elements is taken as direct children. Systems stored in files
 * of their own ({@code <System Ref="system_5"/>}) are read from "simulink/systems/".
 */
/* package */ final class SlxParser {

	/** The entry holding the block diagram. */
	private static final String BLOCK_DIAGRAM_ENTRY = "simulink/blockdiagram.xml";

	/** The entry holding the Stateflow machine. */
	private static final String STATEFLOW_ENTRY = "simulink/stateflow.xml";

	/** The folder of system entries. */
	private static final String SYSTEMS_FOLDER = "simulink/systems/";

	/** The contents of the zip entries by name. */
	private final Map<String, byte[]> entries = new HashMap<>();

	/** Constructor reading all entries of the zip stream. */
	/* package */ SlxParser(InputStream stream) throws IOException {
		// All entries are read up front because convert looks up referenced system files by name
		// while parsing. Closing the zip stream also closes the given stream.
		try (ZipInputStream zip = new ZipInputStream(stream)) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				if (!entry.isDirectory()) {
					// readAllBytes reads only the current entry. A repeated entry name keeps the
					// last content.
					entries.put(entry.getName(), zip.readAllBytes());
				}
			}
		}
	}

	/** Returns a root section holding the block diagram's sections and, if present, the Stateflow section. */
	/* package */ ModelSection parse() throws SimulinkModelBuildingException {
		// The root has an empty name and serves only as a container for the top-level sections.
		ModelSection root = new ModelSection("");
		ModelSection diagram = parseEntry(BLOCK_DIAGRAM_ENTRY);
		if (diagram == null) {
			throw new SimulinkModelBuildingException("No block diagram found in SLX file.");
		}
		// A Model or Library root stays one section. Any other root element is treated as a
		// wrapper whose children move up to the root.
		if ("Model".equals(diagram.getName()) || "Library".equals(diagram.getName())) {
			root.addChild(diagram);
		} else {
			for (ModelSection child : diagram.getChildren()) {
				root.addChild(child);
			}
		}
		// Stateflow content is optional, so a missing entry adds nothing.
		ModelSection stateflow = parseEntry(STATEFLOW_ENTRY);
		if (stateflow != null) {
			root.addChild(stateflow);
		}
		return root;
	}

	/** Parses the XML entry, or returns null if it does not exist. */
	private ModelSection parseEntry(String entryName) throws SimulinkModelBuildingException {
		byte[] content = entries.get(entryName);
		if (content == null) {
			return null;
		}
		try {
			Document document = XMLUtils.parse(new InputSource(new ByteArrayInputStream(content)));
			return convert(document.getDocumentElement());
		} catch (SAXException | IOException e) {
			throw new SimulinkModelBuildingException("Could not parse " + entryName, e);
		}
	}

	/** Converts the element and its content to a section. */
	private ModelSection convert(Element element) throws SimulinkModelBuildingException {
		// DOM getAttribute returns "" for a missing attribute, so the isEmpty test also covers an
		// absent Ref.
		String reference = element.getAttribute("Ref");
		if ("System".equals(element.getTagName()) && !reference.isEmpty()) {
			// The referenced file's root replaces this element, and this element's own attributes
			// and content are dropped.
			ModelSection referenced = parseEntry(SYSTEMS_FOLDER + reference + ".xml");
			if (referenced == null) {
				throw new SimulinkModelBuildingException("Referenced system " + reference + " not found.");
			}
			return referenced;
		}
		ModelSection section = new ModelSection(element.getTagName());
		NamedNodeMap attributes = element.getAttributes();
		// Attributes are set before addContent, so a P element with the same name overwrites the
		// attribute value.
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			section.setParameter(attribute.getNodeName(), attribute.getNodeValue());
		}
		addContent(element, section);
		return section;
	}

	/** Adds the parameters and child sections of the element's child elements to the section. */
	private void addContent(Element element, ModelSection section) throws SimulinkModelBuildingException {
		for (Element child : XMLUtils.elementNodes(element.getChildNodes())) {
			if ("P".equals(child.getTagName())) {
				// A later P with the same Name overwrites an earlier one.
				section.setParameter(child.getAttribute("Name"), child.getTextContent());
			} else if ("Children".equals(child.getTagName())) {
				// Recursing with the same section flattens Children, so nested elements become
				// direct children.
				addContent(child, section);
			} else {
				section.addChild(convert(child));
			}
		}
	}
}
