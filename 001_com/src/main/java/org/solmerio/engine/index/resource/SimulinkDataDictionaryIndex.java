package org.solmerio.engine.index.resource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.simulink.builder.SimulinkBusElement;

/**
 * Stores for each Simulink data dictionary (uniform path) the buses it defines: bus name to the names and data
 * types of the bus elements. Dictionaries that could not be parsed are stored without buses.
 */
@Index(name = SimulinkDataDictionaryIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class SimulinkDataDictionaryIndex
		extends SerializationBasedValueIndexBase<LinkedHashMap<String, ArrayList<String[]>>> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "simulink-data-dict";

	/** Constructor. */
	public SimulinkDataDictionaryIndex(IStore store) {
		super(store);
	}

	/**
	 * Stores the buses of the dictionary (replacing its previous entry).
	 *
	 * @param busesByName
	 *            the bus elements by bus name, or null for a dictionary that could not be parsed
	 */
	public void addOrUpdateDataDictionaryFile(String uniformPath,
			PairList<String, List<SimulinkBusElement>> busesByName) throws StorageException {
		// An unparsable dictionary still gets an entry, an empty map, so getBuses returns an empty
		// list for it, as for an unknown path, and findBus never matches it.
		LinkedHashMap<String, ArrayList<String[]>> value = new LinkedHashMap<>();
		if (busesByName != null) {
			for (int i = 0; i < busesByName.size(); i++) {
				ArrayList<String[]> elements = new ArrayList<>();
				for (SimulinkBusElement element : busesByName.getSecond(i)) {
					// Each element is stored as a two-entry array, name then data type. getBuses
					// and findBus read positions 0 and 1, so this order must stay.
					elements.add(new String[] { element.getName(), element.getDataType() });
				}
				// The LinkedHashMap keeps the bus order of the pair list. A repeated bus name
				// replaces the earlier elements but keeps the first position.
				value.put(busesByName.getFirst(i), elements);
			}
		}
		setValue(uniformPath, value);
	}

	/** Removes the entries of the dictionaries. */
	public void deleteDataDictionaryFiles(List<String> uniformPaths) throws StorageException {
		removeValues(uniformPaths);
	}

	/** Returns the buses of the dictionary by name (empty if unknown or not parsable). */
	public PairList<String, List<SimulinkBusElement>> getBuses(String uniformPath) throws StorageException {
		PairList<String, List<SimulinkBusElement>> result = new PairList<>();
		LinkedHashMap<String, ArrayList<String[]>> value = getValue(uniformPath);
		if (value == null) {
			return result;
		}
		value.forEach((busName, elements) -> {
			List<SimulinkBusElement> busElements = new ArrayList<>();
			for (String[] element : elements) {
				busElements.add(new SimulinkBusElement(element[0], element[1]));
			}
			result.add(busName, busElements);
		});
		return result;
	}

	/** Returns the elements of the bus with the name from any stored dictionary (the first found), or null. */
	public List<SimulinkBusElement> findBus(String busName) throws StorageException {
		// Every call reads all entries. The first dictionary in the order of getAllEntries that
		// defines the name wins.
		PairList<String, LinkedHashMap<String, ArrayList<String[]>>> entries = getAllEntries();
		for (int i = 0; i < entries.size(); i++) {
			if (entries.getSecond(i).containsKey(busName)) {
				List<SimulinkBusElement> busElements = new ArrayList<>();
				for (String[] element : entries.getSecond(i).get(busName)) {
					busElements.add(new SimulinkBusElement(element[0], element[1]));
				}
				return busElements;
			}
		}
		// Null means no dictionary defines the bus. A bus without elements gives an empty list
		// instead.
		return null;
	}
}
