/*
 * Stores clone-detection fragments in a key-value store under keys of uniform path, separator and
 * parent ID, each value holding every fragment that shares that key. insertFragments groups
 * fragments by key and serializes each group. getFragmentsForRawKeys and
 * getFragmentsForUniformPath read the groups back, the latter by scanning a key prefix. Deleting a
 * model removes every key that starts with its path plus the separator. A value holds a fragment
 * count, then for each fragment its 16 MD5 bytes, a one-byte block count and the block names as
 * pooled strings.
 */
package com.melnevo.index.simulink.clones;

import com.melnevo.index.utils.StringPoolDeserializer;
import com.melnevo.index.utils.StringPoolSerializer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.MD5Digest;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Stores IDs, hashes and names of top-level elements of simulink models for use
 * in clone detection.
 * 
 * Key: uniformPath + separator + parentId. Value: root fragment(s) of the
 * parent.
 */
@Index(name = SimulinkCloneFragmentIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class SimulinkCloneFragmentIndex extends IndexBase implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "simulink-clone-fragments";

	/** Constructor. */
	public SimulinkCloneFragmentIndex(IStore store) {
		super(store);
	}

	/** Inserts new fragments into the index. */
	public void insertFragments(List<SimulinkCloneFragment> fragments) throws StorageException {
		// Grouping yields one stored value per uniformPath##parentId key, so fragments with equal
		// keys share a single serialized list.
		Map<String, List<SimulinkCloneFragment>> fragmentByRawKey = fragments.stream()
				.collect(Collectors.groupingBy(SimulinkCloneFragment::getRawKey));

		PairList<String, byte[]> keysValues = new PairList<>();
		for (Map.Entry<String, List<SimulinkCloneFragment>> entry : fragmentByRawKey.entrySet()) {
			keysValues.add(entry.getKey(), serializeFragments(entry.getValue()));
		}
		// All grouped entries are written with one store call.
		store.putWithStrings(keysValues);
	}

	/** Deletes information about the given model from the index. */
	public void deleteFragmentsForModels(List<String> uniformPaths) throws StorageException {
		for (String uniformPath : uniformPaths) {
			// The separator in the prefix keeps other models apart: deleting "a/b" matches
			// "a/b##x" but not "a/bc##x".
			store.removeByPrefix(StringUtils.stringToBytes(uniformPath + SimulinkCloneFragment.SEPARATOR));
		}
	}

	/** Returns the stored fragments for the given raw keys. */
	public List<List<SimulinkCloneFragment>> getFragmentsForRawKeys(List<String> rawKeys) throws StorageException {
		// Values line up with rawKeys by index; a null value becomes an empty fragment list in
		// deserializeFragments.
		List<byte[]> values = store.getWithStrings(rawKeys);
		List<List<SimulinkCloneFragment>> result = new ArrayList<>();
		for (int i = 0; i < rawKeys.size(); ++i) {
			// splitRawKey splits only at the first separator, so a parent ID may itself contain
			// "##".
			Pair<String, String> uniformPathAndParentId = SimulinkCloneFragment.splitRawKey(rawKeys.get(i));
			result.add(deserializeFragments(uniformPathAndParentId.getFirst(), uniformPathAndParentId.getSecond(),
					values.get(i)));
		}
		return result;
	}

	/**
	 * Returns the stored fragments for the given uniform path, paired with their
	 * parent IDs.
	 */
	public PairList<String, List<SimulinkCloneFragment>> getFragmentsForUniformPath(String uniformPath)
			throws StorageException {
		String prefix = uniformPath + SimulinkCloneFragment.SEPARATOR;
		PairList<String, List<SimulinkCloneFragment>> result = new PairList<>();
		store.scan(prefix, (key, value) -> {
			// The parent ID is whatever follows the prefix in the key, e.g. key "m.mdl##sub/a"
			// with prefix "m.mdl##" gives "sub/a".
			String parentId = StringUtils.bytesToString(key).substring(prefix.length());
			List<SimulinkCloneFragment> fragments = deserializeFragments(uniformPath, parentId, value);
			// The lock guards the shared result list in case the scan calls back from several
			// threads; pair order follows the scan, so the detector sorts by parent ID itself.
			synchronized (result) {
				result.add(parentId, fragments);
			}
		});
		return result;
	}

	/** Serializes the given fragments, which all must have the same raw key. */
	private static byte[] serializeFragments(List<SimulinkCloneFragment> fragments) {
		// sort fragments by hash, so they are always serialized in the same order
		Collections.sort(fragments, Comparator.comparing(SimulinkCloneFragment::getHash));
		StringPoolSerializer serializer = new StringPoolSerializer() {
			@Override
			protected void serializeData(DataOutputStream dos) throws IOException {
				dos.writeInt(fragments.size());
				for (SimulinkCloneFragment fragment : fragments) {
					dos.write(fragment.getHash().getBytes());
					List<String> blockNames = fragment.getBlockNames();
					dos.writeByte(blockNames.size());
					for (String blockName : blockNames) {
						writeString(blockName, dos);
					}
				}
			}
		};

		// Every block name is added to the serializer's string pool before serialize runs,
		// matching the writeString calls in serializeData.
		fragments.stream().flatMap(fragment -> fragment.getBlockNames().stream()).forEach(serializer::addString);
		return serializer.serialize();
	}

	/** Deserializes the given data. */
	private static List<SimulinkCloneFragment> deserializeFragments(String uniformPath, String parentId, byte[] data) {
		List<SimulinkCloneFragment> result = new ArrayList<>();
		if (data == null) {
			return result;
		}
		new StringPoolDeserializer() {
			@Override
			protected void deserializeData(DataInputStream din) throws IOException {
				int size = din.readInt();
				for (int i = 0; i < size; ++i) {
					// Sixteen bytes per digest mirror the MD5 bytes written by serializeFragments.
					byte[] md5Data = new byte[16];
					FileSystemUtils.safeRead(din, md5Data);
					// The count is read as one byte, mirroring writeByte in serializeFragments.
					int blockCount = din.readByte();
					List<String> blockNames = new ArrayList<>();
					for (int j = 0; j < blockCount; ++j) {
						blockNames.add(readString(din));
					}
					// Uniform path and parent ID are not in the value; they come from the key
					// passed in by the caller.
					result.add(new SimulinkCloneFragment(uniformPath, parentId, blockNames, new MD5Digest(md5Data)));
				}
			}
		}.deserialize(data);
		return result;
	}

}
