package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/** Basic information about a Simulink model: its name, its file and the IDs of all its blocks. */
public class SimulinkModelInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the model. */
	private final String modelName;

	/** The uniform path of the model file. */
	private final String uniformPath;

	/** The IDs of all blocks of the model (see the block IDs of the Simulink library). */
	private final Set<String> blockIds;

	/** Constructor. */
	public SimulinkModelInfo(String modelName, String uniformPath, Set<String> blockIds) {
		this.modelName = modelName;
		this.uniformPath = uniformPath;
		// Copying into a TreeSet sorts the IDs and detaches them from the caller's set; a null ID
		// throws NullPointerException under natural ordering.
		this.blockIds = new TreeSet<>(blockIds);
	}

	/** Returns the name of the model. */
	public String getModelName() {
		return modelName;
	}

	/** Returns the uniform path of the model file. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the IDs of all blocks of the model. */
	public Set<String> getBlockIds() {
		// Read-only view, so callers cannot change the model's block IDs.
		return Collections.unmodifiableSet(blockIds);
	}

	@Override
	public String toString() {
		return modelName + " (" + uniformPath + ")";
	}
}
