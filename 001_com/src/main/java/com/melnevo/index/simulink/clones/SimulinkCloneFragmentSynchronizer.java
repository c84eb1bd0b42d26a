package com.melnevo.index.simulink.clones;

import com.melnevo.index.simulink.content.SimulinkFileSynchronizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.simulink.LazyModelLoader;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.digest.MD5Digest;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkElementBase;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Synchronizes data from the binary index to the {@link SimulinkCloneFragmentIndex} and the
 * {@link SimulinkCoverableBlockCountIndex}, calculating clone fragments and coverable block counts for changed Simulink
 * models.
 *
 * For every {@link SimulinkBlock}, both counting weighted model elements (blocks) and generating clone fragments
 * assigned to subblocks is done. Weighted element count is 0 for blocks that do not contain real model elements (e.g.
 * subsystems), otherwise 1. Fragment assignment is done by calling {@link BlockTripleGenerator#generateTriples(List)},
 * which splits the given blocks into singletons, pairs and triples.
 *
 * Clone fragment hashes are computed using the {@link BlockNormalizer}. Blocks containing other blocks are normalized
 * with the combined hash of all clone fragments created for their subblocks. For that, the {@link BlockNormalizer} of a
 * block is created with these hashes for all of its subblocks that contain subblocks themselves.
 */
@ASolmeRioProcessor
public class SimulinkCloneFragmentSynchronizer extends ContentIndexInputProcessorBase{

	/** Index. */
	@ASolmeRioFieldParameter(parameter = "binary-content", attribute = "r-index")
	public BinaryElementIndex binaryContentIndex;

	/** Index. */
	@ASolmeRioFieldParameter(parameter = "simulink-clone-fragments", attribute = "rw-index")
	public SimulinkCloneFragmentIndex fragmentIndex;

	/** Index. */
	@ASolmeRioFieldParameter(parameter = "simulink-coverable-blocks", attribute = "rw-index")
	public SimulinkCoverableBlockCountIndex blockCountIndex;

	/**
	 * Deletions are applied before added or changed models are processed. A model whose load
	 * yields an empty Optional is skipped, so neither of its indexes is rewritten in this run.
	 */
	@Override
	public Void process() throws SolmeRioException {
		List<String> deletedSimulinkFiles = SimulinkFileSynchronizer
				.filterSimulinkModels(contentDelta.getDeletedKeysAsStrings());

		if (!deletedSimulinkFiles.isEmpty()) {
			fragmentIndex.deleteFragmentsForModels(deletedSimulinkFiles);
			blockCountIndex.deleteValuesForModels(deletedSimulinkFiles);
		}

		List<String> changedSimulinkFiles = SimulinkFileSynchronizer
				.filterSimulinkModels(contentDelta.getAddedOrChangedKeysAsStrings());
		LazyModelLoader modelLoader = new LazyModelLoader(binaryContentIndex);
		// All changed paths are preloaded in one call before the loop fetches each model by path.
		modelLoader.preloadModels(changedSimulinkFiles);

		for (int i = 0; i < changedSimulinkFiles.size(); i++) {
			Optional<SimulinkModel> model = modelLoader.getModelByUniformPath(changedSimulinkFiles.get(i));
			if (model.isPresent()) {
				updateFragments(changedSimulinkFiles.get(i), model.get());
				updateCoverableBlockCounts(changedSimulinkFiles.get(i), model.get());
			}
		}
		return null;
	}

	/** Update fragments for the given model. */
	private void updateFragments(String modelPath, SimulinkModel model) throws StorageException {
		List<SimulinkCloneFragment> fragments = new ArrayList<>();

		calculateHashAndFragments(modelPath, model, fragments);

		// Old fragments are removed before the new ones are inserted, so fragments of blocks that
		// no longer exist do not survive.
		fragmentIndex.deleteFragmentsForModels(Collections.singletonList(modelPath));
		fragmentIndex.insertFragments(fragments);
	}

	/** Update coverable block counts for the given model. */
	private void updateCoverableBlockCounts(String modelPath, SimulinkModel model) throws StorageException{
		PairList<String, Integer> blockCountValues = new PairList<>();

		// The model is passed as the root block, so its total is stored under its own id key. The
		// same total is stored again under the root key.
		int modelRootCount = calculateCoverableBlockCounts(modelPath, model, blockCountValues);
		blockCountValues.add(SimulinkCoverableBlockCountIndex.makeRootKey(modelPath), modelRootCount);

		// Existing values are cleared first, so counts for removed blocks do not linger.
		blockCountIndex.deleteValuesForModels(Collections.singletonList(modelPath));
		blockCountIndex.updateVaues(blockCountValues);
	}

	/**
	 * Calculates the weighted block count for the given block and all of its subblocks, adding the values for all
	 * blocks to blockCountValues. Returns the total number of weighted blocks building up {@code block}.
	 */
	private int calculateCoverableBlockCounts(String modelPath, SimulinkBlock block,
			PairList<String, Integer> blockCountValues) {
		// Counts are summed bottom-up. For example, a subsystem holding one Gain and one Inport
		// gets 1 + 0 + 0 (its own weight) = 1.
		int blockCount = 0;

		if (block.hasSubBlocks()) {
			for (SimulinkBlock subBlock : block.getSubBlocks()) {
				blockCount += calculateCoverableBlockCounts(modelPath, subBlock, blockCountValues);
			}
		}

		// Add block weight to get the current overall block count for this block
		blockCount += determineCoverableWeight(block);

		// Add raw id key, concatenating model path with block id
		blockCountValues.add(SimulinkCoverableBlockCountIndex.makeRawKey(modelPath, block.getId()), blockCount);

		return blockCount;
	}

	/** Determine coverable element weight of a given block type. */
	private static int determineCoverableWeight(SimulinkBlock block) {
		// Structural and signal-routing types weigh 0. Every other resolved type, including
		// unknown ones, weighs 1.
		switch (block.getResolvedType()) {
		case "SubSystem":
		case "Model":
		case "Inport":
		case "Outport":
		case "Terminator":
		case "Ground":
		case "BusCreator":
		case "BusSelector":
			return 0;
		default:
			return 1;
		}
	}

	/**
	 * Generate clone fragments for given block (not including this block's hash), and return combined hash of all
	 * fragments generated for this block.
	 */
	private static String calculateHashAndFragments(String modelPath, SimulinkBlock block,
			List<SimulinkCloneFragment> fragments) {
		// Hashes of sub blocks containing sub blocks, used for the normalization labels
		Map<String, String> blockFragmentHashes = new HashMap<>();

		// Generate fragments for all sub blocks containing sub blocks - their combined hashes become part of the
		// normalization label of these sub blocks.
		for (SimulinkBlock subBlock : block.getSubBlocks()) {
			// Child hashes must exist before the normalizer is built, so nested blocks are handled
			// first. Only subblocks that have subblocks of their own get an entry.
			if (subBlock.hasSubBlocks()) {
				blockFragmentHashes.put(subBlock.getId(), calculateHashAndFragments(modelPath, subBlock, fragments));
			}
		}

		// Generate normalized labels for all sub-blocks and sub-lines of this block
		BlockNormalizer normalizer = new BlockNormalizer(blockFragmentHashes);

		List<SimulinkCloneFragment> localFragments = new ArrayList<>();
		// Fragments are collected as singletons, then pairs, then triples. The combined hash at
		// the end depends on this order.
		BlockTripleGenerator.TripleGenerationResult result = BlockTripleGenerator.generateTriples(block.getSubBlocks());

		// For singletons, hash the normalization label. For pairs and triples, hash the normalized lines connecting the
		// blocks.
		for (SimulinkBlock singleton : result.getSingletonBlocks()) {
			// A singleton has no connecting line, so its hash comes from its own normalization
			// label.
			MD5Digest hash = new MD5Digest(
					Digester.createBinaryMD5Digest(StringUtils.stringToBytes(normalizer.getNormalizationLabel(singleton))));
			localFragments.add(new SimulinkCloneFragment(modelPath, block.getId(),
					Collections.singletonList(singleton.getName()), hash));
		}

		for (Pair<SimulinkBlock, SimulinkBlock> pair : result.getPairs()) {
			localFragments.add(
					buildFragment(modelPath, block.getId(), Arrays.asList(pair.getFirst(), pair.getSecond()), normalizer));
		}

		for (List<SimulinkBlock> triple : result.getTriples()) {
			localFragments
					.add(buildFragment(modelPath, block.getId(), triple, normalizer));
		}

		fragments.addAll(localFragments);
		// The combined hash is taken over the fragment hashes in list order without sorting.
		return Digester.createMD5Digest(CollectionUtils.map(localFragments, fragment -> fragment.getHash().toString()));
	}

	/** Build a SimulinkCloneFragment for the given list of blocks using the given {@code normalizer}. */
	private static SimulinkCloneFragment buildFragment(String modelPath, String blockId, List<SimulinkBlock> blocks,
			BlockNormalizer normalizer) {
		// These identity sets compare lines by reference, so two distinct lines count separately
		// even if they are equal.
		Set<SimulinkLine> blocksInLines = new IdentityHashSet<>();
		Set<SimulinkLine> blocksOutLines = new IdentityHashSet<>();
		for (SimulinkBlock block : blocks) {
			blocksInLines.addAll(block.getInLines());
			blocksOutLines.addAll(block.getOutLines());
		}

		// Only add lines that are both in-lines and out-lines of the given blocks, i.e. lines connecting them
		List<String> labels = new ArrayList<>();
		// Only a line that both enters and leaves the group connects two of its blocks. Such lines
		// make up the fragment.
		for (SimulinkLine line : blocksInLines) {
			if (!blocksOutLines.contains(line)) {
				continue;
			}

			labels.add(normalizer.getNormalizationLabel(line));
		}

		// Labels are sorted so the hash does not depend on the set's iteration order. All groups
		// with no connecting line hash the same label.
		byte[] fragmentLabel = StringUtils.stringToBytes(StringUtils.concat(CollectionUtils.sort(labels), ","));
		MD5Digest hash = new MD5Digest(Digester.createBinaryMD5Digest(fragmentLabel));
		return new SimulinkCloneFragment(modelPath, blockId, CollectionUtils.map(blocks, SimulinkElementBase::getName),
				hash);
	}
}
