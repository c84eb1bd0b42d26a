package org.solmerio.lib.simulink.builder;

/**
 * An element of a Simulink bus (e.g. defined in a data dictionary): a named signal with a data type.
 */
public class SimulinkBusElement {

	/** The name of the element. */
	private final String name;

	/** The data type of the element, e.g. "double" or "Bus: OtherBus". */
	private final String dataType;

	/** Constructor. */
	public SimulinkBusElement(String name, String dataType) {
		this.name = name;
		this.dataType = dataType;
	}

	/** Returns the name of the element. */
	public String getName() {
		return name;
	}

	/** Returns the data type of the element. */
	public String getDataType() {
		return dataType;
	}

	@Override
	public String toString() {
		// Gives e.g. "speed: double". A null name or type prints as "null".
		return name + ": " + dataType;
	}
}
