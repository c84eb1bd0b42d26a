package org.solmerio.lib.simulink.model;

import java.util.Collection;
import java.util.Collections;

import org.solmerio.lib.simulink.ui.PortLabelData;
import org.solmerio.lib.simulink.builder.SimulinkRegistry;

/**
 * An input port of a block; at most one line ends at it.
 */
public class SimulinkInPort extends SimulinkPortBase {

	/** The line ending at this port, or null. */
	private SimulinkLine line;

	/** Constructor. */
	public SimulinkInPort(SimulinkBlock block, String index) {
		super(block, index);
	}

	/** Returns the line ending at this port, or null. */
	public SimulinkLine getLine() {
		return line;
	}

	/** Sets the line ending at this port. */
	/* package */ void setLine(SimulinkLine line) {
		// Replaces any earlier line. That line still names this port as its destination.
		this.line = line;
	}

	@Override
	public Collection<SimulinkLine> getLines() {
		if (line == null) {
			return Collections.emptyList();
		}
		return Collections.singletonList(line);
	}

	/** Returns the label the port shows in the diagram (see {@link SimulinkRegistry#getInPortLabel}). */
	public PortLabelData obtainLabelData() {
		// Looked up on every call, so the label follows registry loads and parameter changes.
		return new PortLabelData(SimulinkRegistry.getInstance().getInPortLabel(this));
	}
}
