/*
 * Builds text labels for Simulink blocks and signal lines so that structurally alike elements get
 * equal labels. A block label is its resolved type, then "::" and either a label given in the
 * constructor's map for the block's ID or the value of one type-specific parameter. A line label
 * joins the labels of its source and destination blocks, each followed by a port descriptor.
 */
package com.melnevo.index.simulink.clones;

import java.util.Map;
import java.util.Optional;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkOutPort;

/** Helper for normalizing the type of blocks and signals. */
public class BlockNormalizer {

	/**
	 * Labels keyed by block ID; an entry here replaces the parameter-based characteristic for that
	 * block.
	 */
	private final Map<String, String> blockNormalizationLabelsById;

	/** Constructor. */
	public BlockNormalizer(Map<String, String> blockNormalizationLabelsById) {
		this.blockNormalizationLabelsById = blockNormalizationLabelsById;
	}

	/** Creates a normalization label for a signal. See {@link #getNormalizationLabel(SimulinkBlock)}. */
	public String getNormalizationLabel(SimulinkLine line) {
		StringBuilder builder = new StringBuilder();

		// A missing source or destination port writes "null" on that side, so a dangling line
		// still gets a label such as "null -> <destination label>:<port>".
		SimulinkOutPort srcPort = line.getSrcPort();
		if (srcPort == null) {
			builder.append("null");
		} else {
			builder.append(getNormalizationLabel(srcPort.getBlock())).append(':')
					.append(getOutPortNormalization(srcPort));
		}

		builder.append(" -> ");

		SimulinkInPort dstPort = line.getDstPort();
		if (dstPort == null) {
			builder.append("null");
		} else {
			builder.append(getNormalizationLabel(dstPort.getBlock())).append(':')
					.append(getInPortNormalization(dstPort));
		}

		return builder.toString();
	}

	/**
	 * Creates a normalization label for a block. This consists of the block type and a block characteristic. E.g for a
	 * Product of type Division the label would be 'Product::/'.
	 */
	public String getNormalizationLabel(SimulinkBlock block) {
		String type = block.getResolvedType();
		StringBuilder builder = new StringBuilder(type);
		// The map is checked first; a label found there skips the parameter lookup entirely.
		String normalizationLabel = blockNormalizationLabelsById.get(block.getId());
		if (normalizationLabel != null) {
			builder.append("::").append(normalizationLabel);
		} else {
			// For example, a Constant block with no map entry and Value parameter 5 gets
			// "Constant::5"; a null parameter value is appended as the text "null".
			getCharacteristicParameterName(type).ifPresent(
					name -> builder.append("::").append(block.getParameter(name)));
		}
		return builder.toString();
	}

	/**
	 * Maps a block type to the single parameter that distinguishes blocks of that type; unlisted
	 * types get a label of their type alone.
	 */
	private static Optional<String> getCharacteristicParameterName(String blockType) {
		switch (blockType) {
		case "Logic":
		case "Math":
		case "RelationalOperator":
		case "Trigonometry":
			return Optional.of("Operator");
		case "Fcn":
			return Optional.of("Expr");
		case "Demux":
			return Optional.of("Ports");
		case "Constant":
			return Optional.of("Value");
		case "MATLABFcn":
			return Optional.of("MATLABFcn");
		case "S-Function":
			return Optional.of("FunctionName");
		case "SignalGenerator":
			return Optional.of("WaveForm");
		case "Product":
			return Optional.of("Inputs");
		default:
			return Optional.empty();
		}
	}

	private static String getOutPortNormalization(SimulinkOutPort srcPort) {
		// All BusCreator outputs collapse to "any", so lines from different BusCreator ports label
		// alike; other blocks use the port index.
		switch (srcPort.getBlock().getResolvedType()) {
		case "BusCreator":
			return "any";
		default:
			return srcPort.getIndex();
		}
	}

	private static String getInPortNormalization(SimulinkInPort dstPort) {
		// Sum inputs are told apart by the port's label text; BusSelector, Logic and Product
		// inputs become "any", so the input a line enters does not change its label; other blocks
		// use the port index.
		switch (dstPort.getBlock().getResolvedType()) {
		case "Sum":
			return dstPort.obtainLabelData().getText();
		case "BusSelector":
		case "Logic":
		case "Product":
			return "any";
		default:
			return dstPort.getIndex();
		}
	}

}
