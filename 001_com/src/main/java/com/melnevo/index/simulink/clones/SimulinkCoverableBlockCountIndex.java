package com.melnevo.index.simulink.clones;

import java.util.List;
import java.util.Objects;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Simulink coverable block count index. The {@link SimulinkCoverableBlockCountIndex} stores, for every block of the
 * models it holds, the weighted block count (i.e. coverable elements only in the scope of {@code block}).
 *
 * Keys are the uniform path of the model, concatenated with "##", concatenated with the block id (e.g.
 * 'path/to/file.mdl##1234'). All values are coded as integer. The count of the whole model is stored with an empty
 * string as block id.
 */
@Index(name = SimulinkCoverableBlockCountIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class SimulinkCoverableBlockCountIndex extends IndexBase implements IProjectIndex {

	/** Name. */
	public static final String INDEX_NAME = "simulink-coverable-blocks";

	/** Constructor. */
	public SimulinkCoverableBlockCountIndex(IStore store) {
		super(store);
	}

	/** Remove data for the given models. */
	public void deleteValuesForModels(List<String> deletedModels) throws StorageException {
		for (String model : deletedModels) {
			// The "##" in the prefix keeps a path from matching other paths that merely start with
			// it. The prefix also covers the root key.
			store.removeByPrefix(StringUtils.stringToBytes(model + "##"));
		}
	}

	/** Stores the given counts under their raw keys. */
	public void updateVaues(PairList<String, Integer> rawKeyAndCount) throws StorageException {
		// Counts are stored as int byte arrays and must be read back with byteArrayToInt.
		store.putWithStrings(rawKeyAndCount.mapSecond(count -> ByteArrayUtils.intToByteArray(count)));
	}

	/** Return raw key for the given parameters. */
	static String makeRawKey(String modelPath, String elementId) {
		return modelPath + "##" + elementId;
	}

	/** Return root key for the given path. */
	static String makeRootKey(String modelPath) {
		// The root key is the path followed by "##", so it falls under the same prefix as the
		// block keys.
		return makeRawKey(modelPath, "");
	}

	/** Returns total weighted block count for the given model. */
	public int getRootCount(String modelPath) throws StorageException {
		byte[] value = store.getWithString(makeRootKey(modelPath));
		if (value == null) {
			// An unknown model reads as 0, the same as a model with no coverable blocks.
			return 0;
		}
		return ByteArrayUtils.byteArrayToInt(value);
	}

	/** Returns sum of all weighted block counts for the given keys. */
	public int getCountSumForRawKeys(List<String> rawKeys) throws StorageException {
		List<byte[]> values = store.getWithStrings(rawKeys);
		// Keys with no stored value are skipped, so they add nothing to the sum.
		return values.stream().filter(Objects::nonNull).mapToInt(ByteArrayUtils::byteArrayToInt).sum();
	}
}
