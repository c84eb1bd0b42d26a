package org.solmerio.lib.simulink.model;

import java.util.Collection;

/**
 * Base class of the ports of a block. A port is identified by its index within the block, e.g. "1", or by
 * the kind of a special port, e.g. "enable".
 */
public abstract class SimulinkPortBase {

	/** The block of the port. */
	private final SimulinkBlock block;

	/** The index of the port. */
	private final String index;

	/** Constructor. */
	protected SimulinkPortBase(SimulinkBlock block, String index) {
		this.block = block;
		this.index = index;
	}

	/** Returns the block of the port. */
	public SimulinkBlock getBlock() {
		return block;
	}

	/** Returns the index of the port. */
	public String getIndex() {
		return index;
	}

	/** Returns the lines connected to the port. */
	public abstract Collection<SimulinkLine> getLines();

	/** Returns whether a line is connected to the port. */
	public boolean isConnected() {
		// Relies on getLines never returning null. Both subclasses return an empty collection
		// instead.
		return !getLines().isEmpty();
	}

	@Override
	public String toString() {
		// For example, "model/Gain:1" or "model/Sub:enable".
		return block.getId() + ":" + index;
	}
}
