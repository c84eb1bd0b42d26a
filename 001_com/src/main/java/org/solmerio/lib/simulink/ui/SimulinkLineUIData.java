package org.solmerio.lib.simulink.ui;

import org.solmerio.lib.simulink.model.SimulinkLine;

/**
 * Identifies lines in the UI, where lines have no id of their own.
 */
public final class SimulinkLineUIData {

	private SimulinkLineUIData() {
		// static helpers only
	}

	/**
	 * Returns an id of the line built from its ends: "source block id:port-&gt;destination block id:port",
	 * with "?" for a missing end, prefixed by the id of the block containing the line.
	 */
	public static String obtainArtificialId(SimulinkLine line) {
		String source = line.getSrcPort() == null ? "?" : line.getSrcPort().toString();
		String destination = line.getDstPort() == null ? "?" : line.getDstPort().toString();
		return line.getContainer().getId() + "/line:" + source + "->" + destination;
	}
}
