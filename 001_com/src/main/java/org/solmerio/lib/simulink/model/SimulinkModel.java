package org.solmerio.lib.simulink.model;

import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;

/**
 * A Simulink model or library: the root block of the model's blocks, with the model's Stateflow machine.
 */
public class SimulinkModel extends SimulinkBlock {

	/** Whether this is a library. */
	private final boolean library;

	/** The id of the origin the model was read from (e.g. its path). */
	private final String originId;

	/** The Stateflow machine of the model, or null if it has none. */
	private StateflowMachine stateflowMachine;

	/** Constructor. */
	public SimulinkModel(boolean library, String originId) {
		this.library = library;
		this.originId = originId;
	}

	/** Returns whether this is a library. */
	public boolean isLibrary() {
		return library;
	}

	/** Returns the id of the origin the model was read from. */
	public String getOriginId() {
		return originId;
	}

	/** Returns the Stateflow machine of the model, or null if it has none. */
	public StateflowMachine getStateflowMachine() {
		return stateflowMachine;
	}

	/** Sets the Stateflow machine. */
	public void setStateflowMachine(StateflowMachine stateflowMachine) {
		this.stateflowMachine = stateflowMachine;
	}

	/** Returns the block with the given id (e.g. "model/Subsystem/Gain"), or null. */
	public SimulinkBlock getBlock(String id) {
		// For example, "model/Subsystem/Gain" with model id "model" gives the segments "Subsystem"
		// and "Gain".
		String prefix = getId() + "/";
		if (!id.startsWith(prefix)) {
			// The model's own id lacks the trailing "/", so it returns null rather than this.
			return null;
		}
		SimulinkBlock current = this;
		for (String name : splitIdSegments(id.substring(prefix.length()))) {
			current = current.getSubBlock(name);
			if (current == null) {
				return null;
			}
		}
		return current;
	}

	/** Splits a block id at single "/" into the block names ("//" stands for a "/" within a name). */
	private static java.util.List<String> splitIdSegments(String id) {
		java.util.List<String> segments = new java.util.ArrayList<>();
		StringBuilder current = new StringBuilder();
		for (int i = 0; i < id.length(); i++) {
			char character = id.charAt(i);
			// Both characters of "//" are consumed, so "a///b" gives "a/" and "b".
			if (character == '/' && i + 1 < id.length() && id.charAt(i + 1) == '/') {
				current.append('/');
				i++;
			} else if (character == '/') {
				segments.add(current.toString());
				current.setLength(0);
			} else {
				current.append(character);
			}
		}
		// The last segment is always added, so "a/" gives "a" and an empty name.
		segments.add(current.toString());
		return segments;
	}
}
