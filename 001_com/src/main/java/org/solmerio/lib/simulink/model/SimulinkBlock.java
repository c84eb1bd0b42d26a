package org.solmerio.lib.simulink.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.UnmodifiableCollection;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * A block of a Simulink model. Blocks may contain sub-blocks (e.g. subsystems) and the lines between them,
 * and have input and output ports.
 */
public class SimulinkBlock extends SimulinkElementBase {

	/** The name of the parameter holding the block type. */
	public static final String BLOCK_TYPE_PARAMETER = "BlockType";

	/** The name of the parameter holding the library block a block links to. */
	public static final String SOURCE_BLOCK_PARAMETER = "SourceBlock";

	/** The block type of library links. */
	public static final String REFERENCE_BLOCK_TYPE = "Reference";

	/** The sub-blocks by name. */
	private final Map<String, SimulinkBlock> subBlocks = new LinkedHashMap<>();

	/** The lines in this block's diagram. */
	private final List<SimulinkLine> containedLines = new ArrayList<>();

	/** The input ports by index. */
	private final Map<String, SimulinkInPort> inPorts = new LinkedHashMap<>();

	/** The output ports by index. */
	private final Map<String, SimulinkOutPort> outPorts = new LinkedHashMap<>();

	/** Returns the block type, e.g. "SubSystem" or "Gain". */
	public String getType() {
		return getParameter(BLOCK_TYPE_PARAMETER);
	}

	/**
	 * Returns the type that characterizes the block's function: for library links "Reference:" followed by
	 * the referenced block, otherwise the block type.
	 */
	public String getResolvedType() {
		ReferencedBlockInfo referencedBlock = getReferencedBlockInfo();
		if (referencedBlock != null) {
			// For example, "Reference:mylib/Subsystem".
			return REFERENCE_BLOCK_TYPE + ":" + referencedBlock.getBlockName();
		}
		// String.valueOf makes a block without BlockType give "null" instead of null.
		return String.valueOf(getType());
	}

	/** Returns the library block this block links to, or null if it is no library link. */
	public ReferencedBlockInfo getReferencedBlockInfo() {
		String sourceBlock = getParameter(SOURCE_BLOCK_PARAMETER);
		// SourceBlock counts only on Reference blocks. Other block types that carry it are not
		// treated as library links.
		if (sourceBlock == null || !REFERENCE_BLOCK_TYPE.equals(getType())) {
			return null;
		}
		return new ReferencedBlockInfo(sourceBlock);
	}

	/** Adds the sub-block. */
	public void addSubBlock(SimulinkBlock block) {
		// The parent is set first, so the block can resolve its id as soon as it is reachable.
		block.setParent(this);
		// Keyed by the current name, so the name must be set before adding, and renaming later
		// does not re-key. A second sub-block with the same name replaces the first, which still
		// points to this block as parent.
		subBlocks.put(block.getName(), block);
	}

	/** Returns the sub-blocks. */
	public UnmodifiableCollection<SimulinkBlock> getSubBlocks() {
		return new UnmodifiableCollection<>(subBlocks.values());
	}

	/** Returns whether the block has sub-blocks. */
	public boolean hasSubBlocks() {
		return !subBlocks.isEmpty();
	}

	/** Returns the sub-block with the given name, or null. */
	public SimulinkBlock getSubBlock(String name) {
		return subBlocks.get(name);
	}

	/** Registers a line of this block's diagram. */
	/* package */ void addContainedLine(SimulinkLine line) {
		// Called from the SimulinkLine constructor.
		containedLines.add(line);
	}

	/** Returns the lines in this block's diagram. */
	public UnmodifiableList<SimulinkLine> getContainedLines() {
		return new UnmodifiableList<>(containedLines);
	}

	/** Returns the input port with the index, creating it if needed. */
	public SimulinkInPort getOrCreateInPort(String index) {
		// Keyed by the exact string, so "1" and "01" are different ports. Repeated calls return
		// the same port, which lines rely on to share ports.
		return inPorts.computeIfAbsent(index, key -> new SimulinkInPort(this, key));
	}

	/** Returns the output port with the index, creating it if needed. */
	public SimulinkOutPort getOrCreateOutPort(String index) {
		return outPorts.computeIfAbsent(index, key -> new SimulinkOutPort(this, key));
	}

	/** Returns the input ports. */
	public UnmodifiableCollection<SimulinkInPort> getInPorts() {
		return new UnmodifiableCollection<>(inPorts.values());
	}

	/** Returns the output ports. */
	public UnmodifiableCollection<SimulinkOutPort> getOutPorts() {
		return new UnmodifiableCollection<>(outPorts.values());
	}

	/** Returns the lines ending at the input ports of this block. */
	public List<SimulinkLine> getInLines() {
		// Lines appear in port creation order.
		List<SimulinkLine> result = new ArrayList<>();
		for (SimulinkInPort port : inPorts.values()) {
			result.addAll(port.getLines());
		}
		return Collections.unmodifiableList(result);
	}

	/** Returns the lines starting at the output ports of this block. */
	public List<SimulinkLine> getOutLines() {
		List<SimulinkLine> result = new ArrayList<>();
		for (SimulinkOutPort port : outPorts.values()) {
			result.addAll(port.getLines());
		}
		return Collections.unmodifiableList(result);
	}
}
