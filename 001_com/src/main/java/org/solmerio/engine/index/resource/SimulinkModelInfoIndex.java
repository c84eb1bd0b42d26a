package org.solmerio.engine.index.resource;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.index.shared.SimulinkModelInfo;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;

/** Stores a {@link SimulinkModelInfo} for each Simulink model file, and finds models by name. */
@Index(name = SimulinkModelInfoIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class SimulinkModelInfoIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "simulink-model-info";

	/** Separator of the parts of block paths. */
	private static final String PATH_SEPARATOR = "/";

	/** Constructor. */
	public SimulinkModelInfoIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the names under which a model may be referenced (e.g. in generated code): the name itself, with
	 * blanks replaced by underscores, and with underscores replaced by blanks.
	 */
	public static List<String> createAlternativeModelNames(String modelName) {
		// The set drops repeats, so a name without blanks or underscores yields one entry. For
		// example, "my model_x" gives "my model_x", "my_model_x", "my model x", with the name
		// itself first.
		Set<String> names = new LinkedHashSet<>();
		names.add(modelName);
		names.add(modelName.replace(' ', '_'));
		names.add(modelName.replace('_', ' '));
		return new ArrayList<>(names);
	}

	/** Returns the path of a block: the model name and the block names joined by "/". */
	public static String makePath(String modelName, String[] blockNames) {
		// For example, "m" with blocks {"a", "b"} gives "m/a/b", and an empty array gives just
		// "m". Block names are joined as they are.
		StringBuilder path = new StringBuilder(modelName);
		for (String blockName : blockNames) {
			path.append(PATH_SEPARATOR).append(blockName);
		}
		return path.toString();
	}

	/** Stores the information about the model of the file; a missing model removes the stored information. */
	public void addOrUpdateModel(String uniformPath, SimulinkModel model) throws StorageException {
		if (model == null) {
			store.removeWithString(uniformPath);
			return;
		}
		Set<String> blockIds = new HashSet<>();
		// Only sub-blocks are collected, at every depth, and the model's own ID is not. resolve
		// looks up the whole qualified name in this set.
		collectBlockIds(model, blockIds);
		String modelName = model.getName();
		if (modelName == null) {
			// A model without a name is stored under its file name. For example, "dir/ctrl.mdl"
			// gives "ctrl".
			modelName = getFileNameWithoutExtension(uniformPath);
		}
		store.putWithString(uniformPath, StorageUtils.serialize(new SimulinkModelInfo(modelName, uniformPath, blockIds)));
	}

	private static void collectBlockIds(SimulinkBlock block, Set<String> blockIds) {
		for (SimulinkBlock subBlock : block.getSubBlocks()) {
			blockIds.add(subBlock.getId());
			collectBlockIds(subBlock, blockIds);
		}
	}

	private static String getFileNameWithoutExtension(String uniformPath) {
		String fileName = uniformPath.substring(uniformPath.lastIndexOf('/') + 1);
		int dot = fileName.lastIndexOf('.');
		// The condition is dot > 0, not >= 0, so a name like ".hidden" keeps its leading dot and
		// does not become empty. A name without a dot is used whole.
		if (dot > 0) {
			return fileName.substring(0, dot);
		}
		return fileName;
	}

	/** Removes the information about the models of the files. */
	public void removeByUniformPaths(Collection<String> uniformPaths) throws StorageException {
		store.removeWithStrings(uniformPaths);
	}

	/** Returns the information about the models of the files, in their order (null for unknown files). */
	public List<SimulinkModelInfo> getModelInfos(List<String> uniformPaths) throws StorageException {
		return StorageUtils.deserializeValues(store.getWithStrings(uniformPaths));
	}

	/** Returns the uniform paths of the models with the given name. */
	public List<String> getUniformPathsForModelName(String modelName) throws StorageException {
		List<String> result = new ArrayList<>();
		// This is a linear scan over all stored infos on each call. Names must match exactly, with
		// no alternative spellings.
		for (SimulinkModelInfo info : getAllModelInfos()) {
			if (info.getModelName().equals(modelName)) {
				result.add(info.getUniformPath());
			}
		}
		return result;
	}

	/** Returns the uniform path of the model with the given name if exactly one model has it (else logs why not). */
	public Optional<String> getUniqueUniformPathForModelName(String modelName, ILogger logger)
			throws StorageException {
		List<String> uniformPaths = getUniformPathsForModelName(modelName);
		// Several matches count as no match. Only the log level tells "none" (debug) apart from
		// "several" (warn).
		if (uniformPaths.size() == 1) {
			return Optional.of(uniformPaths.get(0));
		}
		if (uniformPaths.isEmpty()) {
			logger.debug("No Simulink model named " + modelName);
		} else {
			logger.warn("Several Simulink models named " + modelName + ": " + uniformPaths);
		}
		return Optional.empty();
	}

	/** Returns the uniform paths of all models by model name (for names of several models, the first path). */
	public Map<String, String> getModelNamesToPathMap() throws StorageException {
		// The TreeMap orders the result by model name. putIfAbsent keeps the first path in the
		// order of getAllModelInfos, so for a shared name the other paths are dropped.
		Map<String, String> result = new TreeMap<>();
		for (SimulinkModelInfo info : getAllModelInfos()) {
			result.putIfAbsent(info.getModelName(), info.getUniformPath());
		}
		return result;
	}

	/**
	 * Resolves the location of a block given by its path (starting with the model name) to the location of the block
	 * in the model file. Empty if there is no unique model of that name or it has no such block.
	 */
	public Optional<ElementLocation> resolve(QualifiedNameLocation location) throws StorageException {
		String qualifiedName = location.getQualifiedName();
		// The limit of 2 splits only at the first "/". For example, "m/a/b" gives "m", and a name
		// without "/" is the model name itself.
		String modelName = qualifiedName.split(PATH_SEPARATOR, 2)[0];
		List<String> uniformPaths = getUniformPathsForModelName(modelName);
		// An unknown or ambiguous model name resolves to nothing rather than to one of several
		// files.
		if (uniformPaths.size() != 1) {
			return Optional.empty();
		}
		String uniformPath = uniformPaths.get(0);
		// The bare model name resolves to the model file itself.
		if (qualifiedName.equals(modelName)) {
			return Optional.of(new ElementLocation(uniformPath, uniformPath));
		}
		SimulinkModelInfo info = getModelInfos(List.of(uniformPath)).get(0);
		// getModelInfos gives null for a path without stored info.
		if (info == null || !info.getBlockIds().contains(qualifiedName)) {
			return Optional.empty();
		}
		return Optional.of(new QualifiedNameLocation(qualifiedName, uniformPath, uniformPath));
	}

	private List<SimulinkModelInfo> getAllModelInfos() throws StorageException {
		List<SimulinkModelInfo> result = new ArrayList<>();
		// The empty prefix reads every entry of this store.
		PairList<byte[], byte[]> entries = store.getEntriesStartingWith(new byte[0]);
		for (int i = 0; i < entries.size(); ++i) {
			SimulinkModelInfo info = StorageUtils.deserialize(entries.getSecond(i));
			// An entry counts only if it deserializes and its key equals the uniform path stored
			// inside it. Other entries in the store are skipped.
			if (info != null && new String(entries.getFirst(i), StandardCharsets.UTF_8).equals(info.getUniformPath())) {
				result.add(info);
			}
		}
		return result;
	}
}
