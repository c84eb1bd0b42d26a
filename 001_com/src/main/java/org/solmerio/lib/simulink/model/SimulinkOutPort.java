package org.solmerio.lib.simulink.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * An output port of a block; any number of lines may start at it.
 */
public class SimulinkOutPort extends SimulinkPortBase {

	/** The lines starting at this port. */
	private final List<SimulinkLine> lines = new ArrayList<>();

	/** Constructor. */
	public SimulinkOutPort(SimulinkBlock block, String index) {
		super(block, index);
	}

	/** Adds a line starting at this port. */
	/* package */ void addLine(SimulinkLine line) {
		// Lines keep creation order, one entry per branch of a signal.
		lines.add(line);
	}

	@Override
	public Collection<SimulinkLine> getLines() {
		return Collections.unmodifiableList(lines);
	}
}
