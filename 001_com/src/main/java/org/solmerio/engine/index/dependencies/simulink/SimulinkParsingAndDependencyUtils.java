package org.solmerio.engine.index.dependencies.simulink;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.simulink.builder.SimulinkBusElement;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Parsing helpers for Simulink files beside the models. A data dictionary (<code>.sldd</code>) is a zip archive
 * whose XML parts hold the dictionary's entries: an <code>Entry</code> element names an entry, and its
 * <code>Value</code> of class <code>Simulink.Bus</code> holds <code>Element</code>s of class
 * <code>Simulink.BusElement</code>, each with parameters (<code>P</code>) <code>Name</code> and
 * <code>DataType</code>.
 */
public class SimulinkParsingAndDependencyUtils {

	/** Returns the buses defined in the data dictionary, with their elements, by bus name. */
	public static PairList<String, List<SimulinkBusElement>> parseDataDictionaryFromData(String uniformPath,
			byte[] data) throws IOException, SimulinkModelBuildingException {
		PairList<String, List<SimulinkBusElement>> buses = new PairList<>();
		boolean anyPart = false;
		// The archive is read only from the given bytes. Each XML part is parsed on its own, and
		// its buses are added to one shared result.
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				// Directories and non-XML parts are skipped and do not count as parts.
				if (entry.isDirectory() || !entry.getName().endsWith(".xml")) {
					continue;
				}
				// Set before parsing, so a dictionary with XML parts but no buses returns an empty
				// result instead of failing.
				anyPart = true;
				// readAllBytes reads only the current zip entry, so each part is parsed
				// separately.
				collectBuses(parse(uniformPath, zip.readAllBytes()), buses);
			}
		}
		// Only an archive with no XML part at all fails. Invalid XML in any one part fails the
		// whole call.
		if (!anyPart) {
			throw new SimulinkModelBuildingException("Data dictionary " + uniformPath + " holds no XML part");
		}
		return buses;
	}

	/** Parses one XML part of the dictionary. */
	private static Document parse(String uniformPath, byte[] xml) throws IOException, SimulinkModelBuildingException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Any part that declares a DOCTYPE is rejected, so no DTD or external entity is
			// processed. Such a part ends as SimulinkModelBuildingException.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		} catch (SAXException | ParserConfigurationException e) {
			throw new SimulinkModelBuildingException("Invalid XML in data dictionary " + uniformPath, e);
		}
	}

	/** Adds the buses of the entries of the document. */
	private static void collectBuses(Document document, PairList<String, List<SimulinkBusElement>> buses) {
		// Matches Entry elements at any depth, not only below the root.
		NodeList entries = document.getElementsByTagName("Entry");
		for (int i = 0; i < entries.getLength(); i++) {
			Element entry = (Element) entries.item(i);
			// Only direct Value children count, so Values nested deeper inside an entry are
			// ignored.
			for (Element value : childElements(entry, "Value")) {
				if ("Simulink.Bus".equals(value.getAttribute("Class"))) {
					List<SimulinkBusElement> elements = new ArrayList<>();
					// Unlike Value, Element matches descendants at any depth below the bus value.
					NodeList busElements = value.getElementsByTagName("Element");
					for (int j = 0; j < busElements.getLength(); j++) {
						Element busElement = (Element) busElements.item(j);
						if ("Simulink.BusElement".equals(busElement.getAttribute("Class"))) {
							elements.add(new SimulinkBusElement(parameter(busElement, "Name"),
									parameter(busElement, "DataType")));
						}
					}
					// Every bus value is added, and buses are not merged by name. By DOM rules a
					// missing Name attribute gives an empty string.
					buses.add(entry.getAttribute("Name"), elements);
				}
			}
		}
	}

	/** Returns the text of the parameter (<code>P</code> child) with the given name, or null. */
	private static String parameter(Element element, String name) {
		for (Element parameter : childElements(element, "P")) {
			if (name.equals(parameter.getAttribute("Name"))) {
				// The first matching P wins. Its text is trimmed.
				return parameter.getTextContent().trim();
			}
		}
		// A missing parameter gives null, which is passed on as the bus element's name or data
		// type.
		return null;
	}

	private static List<Element> childElements(Element element, String tagName) {
		List<Element> children = new ArrayList<>();
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			// The tag name must match exactly, including any namespace prefix.
			if (child instanceof Element && tagName.equals(((Element) child).getTagName())) {
				children.add((Element) child);
			}
		}
		return children;
	}
}
