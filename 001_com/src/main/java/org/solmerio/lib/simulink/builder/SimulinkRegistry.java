package org.solmerio.lib.simulink.builder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.lib.commons.xml.OfflineSaxHandlerBase;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Holds the block-label lookup maps that tell how the ports of a block type are labeled in the diagram.
 * The maps are loaded from XML sources; entries of later sources overwrite those of earlier ones. An entry
 * looks like {@code <inPortLabel blockType="Sum" parameter="Inputs" defaultLabel="+"/>}: the in ports of
 * the block type are labeled by the characters of the parameter value (ignoring "|"), e.g. "|+-" labels
 * port 1 "+" and port 2 "-"; if the value is a port count instead, all ports get the default label.
 */
public final class SimulinkRegistry {

	/** The element name of in-port label entries. */
	private static final String IN_PORT_LABEL_ELEMENT = "inPortLabel";

	/** The single instance. */
	private static final SimulinkRegistry INSTANCE = new SimulinkRegistry();

	/** The in-port label entries by block type. */
	private final Map<String, InPortLabelEntry> inPortLabels = new HashMap<>();

	/**
	 * Private so that every lookup goes through the maps loaded into INSTANCE.
	 */
	private SimulinkRegistry() {
		// singleton
	}

	/** Returns the single instance. */
	public static SimulinkRegistry getInstance() {
		return INSTANCE;
	}

	/** An in-port label entry. */
	private static final class InPortLabelEntry {

		/** The parameter whose value gives the labels. */
		private final String parameter;

		/** The label of ports if the parameter holds a port count. */
		private final String defaultLabel;

		private InPortLabelEntry(String parameter, String defaultLabel) {
			this.parameter = parameter;
			this.defaultLabel = defaultLabel;
		}
	}

	/**
	 * Loads the lookup map entries from the XML source. Entries overwrite entries for the same block type.
	 *
	 * @throws IllegalArgumentException
	 *             if the source cannot be read or parsed
	 */
	public synchronized void loadSimulinkSource(InputSource source) {
		try {
			// Each call adds to the existing map, so later sources override earlier ones per block
			// type.
			XMLUtils.parseSAX(source, new OfflineSaxHandlerBase() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) {
					// Only the qualified name is compared, and all other elements of the source
					// are ignored.
					if (IN_PORT_LABEL_ELEMENT.equals(qName)) {
						// A missing defaultLabel becomes empty, so getInPortLabel never returns
						// null from this entry. A missing blockType is stored under the HashMap's
						// null key.
						String defaultLabel = attributes.getValue("defaultLabel");
						inPortLabels.put(attributes.getValue("blockType"), new InPortLabelEntry(
								attributes.getValue("parameter"), defaultLabel == null ? "" : defaultLabel));
					}
				}
			});
		} catch (SAXException | IOException e) {
			// Turns the checked errors into an unchecked one, so callers need no throws clause.
			throw new IllegalArgumentException("Could not load Simulink block label lookup map.", e);
		}
	}

	/** Returns the label of the in port (empty if the block type has no port labels). */
	public synchronized String getInPortLabel(SimulinkInPort port) {
		InPortLabelEntry entry = inPortLabels.get(port.getBlock().getType());
		if (entry == null) {
			return "";
		}
		String value = port.getBlock().getParameter(entry.parameter);
		// A missing value or a plain count such as " 3 " means the ports have no individual
		// labels.
		if (value == null || value.trim().matches("\\d+")) {
			return entry.defaultLabel;
		}
		// For example, "|+-" becomes "+-", so port "2" maps to index 1 and gets "-".
		String labels = value.replace("|", "").trim();
		int index;
		try {
			// Special ports such as "enable" have non-numeric indexes and get no label.
			index = Integer.parseInt(port.getIndex()) - 1;
		} catch (NumberFormatException e) {
			return "";
		}
		// Port "0" and ports numbered beyond the label characters get no label.
		if (index < 0 || index >= labels.length()) {
			return "";
		}
		return String.valueOf(labels.charAt(index));
	}
}
