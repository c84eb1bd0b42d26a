package org.solmerio.lib.simulink.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A line (signal) from an output port to an input port. Either end may be missing for unconnected lines. A
 * branched signal is represented by one line per destination.
 */
public class SimulinkLine {

	/** The source port, or null. */
	private final SimulinkOutPort srcPort;

	/** The destination port, or null. */
	private final SimulinkInPort dstPort;

	/** The block whose diagram contains the line. */
	private final SimulinkBlock container;

	/** The parameters of the line. */
	private final Map<String, String> parameters = new LinkedHashMap<>();

	/** Creates the line and registers it at its ports and its container. */
	public SimulinkLine(SimulinkOutPort srcPort, SimulinkInPort dstPort, SimulinkBlock container) {
		this.srcPort = srcPort;
		this.dstPort = dstPort;
		this.container = container;
		// Registration happens in the constructor, so a constructed line is at once visible from
		// its ports and container. Construct a line only when it belongs in the model.
		if (srcPort != null) {
			srcPort.addLine(this);
		}
		if (dstPort != null) {
			// An in port holds one line, so a second line to the same port displaces the first
			// there, while the container keeps both.
			dstPort.setLine(this);
		}
		// The container must not be null, since it is dereferenced here.
		container.addContainedLine(this);
	}

	/** Returns the source port, or null. */
	public SimulinkOutPort getSrcPort() {
		return srcPort;
	}

	/** Returns the destination port, or null. */
	public SimulinkInPort getDstPort() {
		return dstPort;
	}

	/** Returns the block whose diagram contains the line. */
	public SimulinkBlock getContainer() {
		return container;
	}

	/** Returns the value of the parameter, or null. */
	public String getParameter(String name) {
		return parameters.get(name);
	}

	/** Sets the value of the parameter. */
	public void setParameter(String name, String value) {
		parameters.put(name, value);
	}

	/** Returns the parameters of the line. */
	public Map<String, String> getParameters() {
		return Collections.unmodifiableMap(parameters);
	}

	@Override
	public String toString() {
		// A missing end prints as "null".
		return srcPort + " -> " + dstPort;
	}
}
