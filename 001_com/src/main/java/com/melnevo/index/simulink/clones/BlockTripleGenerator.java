package com.melnevo.index.simulink.clones;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkElementBase;
import org.solmerio.lib.simulink.model.SimulinkLine;

/**
 * Generates triples of blocks that are connected to each other. A graph is created where each block is a node and the
 * signals are the edges. A new block-triple is then created by selecting a single block and two other blocks linked to
 * it. Each triple is identified by the sorted IDs of its blocks. This avoids creating duplicate triples.
 */
public class BlockTripleGenerator {

	/**
	 * Generates all triples.
	 * 
	 * @return a result object containing blocks below the triple threshold and triples that are unique in the sense of
	 *         blocks IDs.
	 */
	public static TripleGenerationResult generateTriples(Collection<SimulinkBlock> blocks) {

		// Only blocks in this collection count as neighbours; connections to blocks outside it are
		// ignored.
		Set<String> allIds = blocks.stream().map(SimulinkElementBase::getId).collect(Collectors.toSet());
		TripleGenerationResult result = new TripleGenerationResult();
		// Holds the sorted-ID codes of emitted triples, so the same three blocks reached from
		// different center blocks are kept once.
		Set<String> seenTriples = new HashSet<>();

		for (SimulinkBlock block : blocks) {
			List<SimulinkBlock> connected = listConnectedBlocks(block, allIds);
			if (connected.isEmpty()) {
				// A block with no neighbour inside the collection is a singleton.
				result.singletonBlocks.add(block);
			} else if (connected.size() == 1) {
				// only add pairs (a,b) where a < b to avoid duplicate pairs
				if (block.getId().compareTo(connected.get(0).getId()) < 0) {
					result.pairs.add(Pair.createPair(block, connected.get(0)));
				}
			} else {
				// With two or more neighbours, every unordered pair of neighbours forms a triple
				// with this block. For example, 3 neighbours give 3 triples.
				generateTriples(block, connected, seenTriples, result.triples);
			}
		}

		// A pair is dropped once either of its blocks appears in any triple, so pairs only cover
		// blocks not already covered by triples.
		Set<String> tripleIds = result.triples.stream().flatMap(List<SimulinkBlock>::stream)
						.map(SimulinkElementBase::getId)
						.collect(Collectors.toSet());
		result.pairs.removeIf(block -> tripleIds.contains(block.getFirst().getId())
				|| tripleIds.contains(block.getSecond().getId()));

		return result;
	}

	private static List<SimulinkBlock> listConnectedBlocks(SimulinkBlock block, Set<String> allIds) {
		// Seeded with the block's own ID so that self-loops never list the block as its own
		// neighbour, and blocks connected by several lines are listed once.
		Set<String> containedIds = new HashSet<>();
		containedIds.add(block.getId());
		List<SimulinkBlock> result = new ArrayList<>();

		for (SimulinkLine inLine : block.getInLines()) {
			// Lines without a source or destination port contribute no neighbour.
			if (inLine.getSrcPort() == null) {
				continue;
			}
			SimulinkBlock inBlock = inLine.getSrcPort().getBlock();
			if (allIds.contains(inBlock.getId()) && !containedIds.contains(inBlock.getId())) {
				result.add(inBlock);
				containedIds.add(inBlock.getId());
			}
		}
		for (SimulinkLine outLine : block.getOutLines()) {
			if (outLine.getDstPort() == null) {
				continue;
			}
			SimulinkBlock outBlock = outLine.getDstPort().getBlock();
			if (allIds.contains(outBlock.getId()) && !containedIds.contains(outBlock.getId())) {
				result.add(outBlock);
				containedIds.add(outBlock.getId());
			}
		}

		return result;
	}

	private static void generateTriples(SimulinkBlock pegBlock, List<SimulinkBlock> connected,
			Set<String> seenTriples, List<List<SimulinkBlock>> triples) {
		for (int i = 0; i < connected.size(); i++) {
			for (int j = i + 1; j < connected.size(); j++) {
				List<SimulinkBlock> triple = Arrays.asList(pegBlock, connected.get(i), connected.get(j));
				// check if the triple is unique
				if (seenTriples.add(createIdCode(triple))) {
					triples.add(triple);
				}
			}
		}
	}

	/** Creates a unique ID code for the triple. */
	/* package */ static String createIdCode(List<SimulinkBlock> triple) {
		// Sorting makes the code independent of block order. For example, triples (b, a, c) and
		// (c, b, a) both become "a::b::c".
		return triple.stream().map(SimulinkElementBase::getId).sorted().collect(Collectors.joining("::"));
	}

	/**
	 * Contains 3 different list of generated results. The singletons list contains the blocks that do not have any
	 * connections. The pairs list contains tuples of two connected blocks. The triples list contains triples of a block
	 * and two blocks connected to it.
	 */
	public static class TripleGenerationResult {
		private final List<SimulinkBlock> singletonBlocks = new ArrayList<>();
		private final List<Pair<SimulinkBlock, SimulinkBlock>> pairs = new ArrayList<>();
		private final List<List<SimulinkBlock>> triples = new ArrayList<>();

		/** Getter. */
		public List<SimulinkBlock> getSingletonBlocks() {
			return singletonBlocks;
		}

		/** Getter. */
		public List<Pair<SimulinkBlock, SimulinkBlock>> getPairs() {
			return pairs;
		}

		/** Getter. */
		public List<List<SimulinkBlock>> getTriples() {
			return triples;
		}
	}
}
