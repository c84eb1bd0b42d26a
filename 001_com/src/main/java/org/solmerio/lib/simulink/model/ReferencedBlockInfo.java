package org.solmerio.lib.simulink.model;

/**
 * Describes the library block a block links to.
 */
public class ReferencedBlockInfo {

	/** The path of the referenced block, e.g. "mylib/Subsystem". */
	private final String blockName;

	/** Constructor. */
	public ReferencedBlockInfo(String blockName) {
		// The path is kept as given, with no check that the library block exists.
		this.blockName = blockName;
	}

	/** Returns the path of the referenced block, e.g. "mylib/Subsystem". */
	public String getBlockName() {
		return blockName;
	}


	@Override
	public String toString() {
		return blockName;
	}
}
