/*
 * Stores, under each MD5 hash key, a serialized list of clone fragments and reads those lists
 * back. getFragmentLists fetches all keys in one store call and decodes each value, yielding an
 * empty list for a missing key, while updateFragmentLists deletes keys whose list is null or empty
 * and writes the others. Encoding uses a string pool: every string is registered first, then
 * serializeData writes the fragment count and, per fragment, uniform path, parent ID, a one-byte
 * block count and the block names. deserializeFragments reads the same fields in the same order
 * and attaches the key hash to each fragment.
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

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.MD5Digest;

/**
 * The {@link InvertedSimulinkCloneFragmentIndex} maps info blocks to a list of block-triple {@link
 * SimulinkCloneFragment}s that contain the block KEY. This is used to quickly create pairwise clones with a new
 * block-triple.
 */
@Index(name = InvertedSimulinkCloneFragmentIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED })
public class InvertedSimulinkCloneFragmentIndex extends IndexBase implements
		IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "inverted-simulink-clone-fragments";

	/** Constructor. */
	public InvertedSimulinkCloneFragmentIndex(IStore store) {
		super(store);
	}

	/** Gets list of fragments where the passed block is member of. */
	public List<List<SimulinkCloneFragment>> getFragmentLists(List<MD5Digest> hashes) throws StorageException {
		// The loop pairs values.get(i) with hashes.get(i), so it depends on the store returning
		// values in key order.
		List<byte[]> values = store.get(CollectionUtils.map(hashes, ByteArrayWrapper::getBytes));
		List<List<SimulinkCloneFragment>> result = new ArrayList<>();

		for (int i = 0; i < hashes.size(); i++) {
			result.add(deserializeFragments(hashes.get(i), values.get(i)));
		}
		return result;
	}

	/** Update fragment list of the passed blocks. */
	public void updateFragmentLists(List<MD5Digest> hashes, List<List<SimulinkCloneFragment>> fragments)
			throws StorageException {
		// The two lists are matched by index, so a size mismatch would attach fragment lists to
		// the wrong hashes.
		CCSMAssert.isTrue(hashes.size() == fragments.size(), "Hashes and fragments must have same size!");

		List<byte[]> toDelete = new ArrayList<>();
		PairList<byte[], byte[]> toAdd = new PairList<>();

		for (int i = 0; i < hashes.size(); i++) {
			byte[] key = hashes.get(i).getBytes();
			// An empty list removes the key instead of storing an empty record; a later read then
			// hits the null-data path and again yields an empty list.
			if (CollectionUtils.isNullOrEmpty(fragments.get(i))) {
				toDelete.add(key);
			} else {
				toAdd.add(key, serializeFragments(fragments.get(i)));
			}
		}

		// Each store call is skipped when it has nothing to do.
		if (!toDelete.isEmpty()) {
			store.remove(toDelete);
		}
		if (!toAdd.isEmpty()) {
			store.put(toAdd);
		}
	}

	private static byte[] serializeFragments(List<SimulinkCloneFragment> fragments) {
		// Sorts the caller's list in place by uniform path, then parent ID, so the same fragments
		// encode to the same bytes whatever their input order; the caller sees the reordered list.
		Collections.sort(fragments,
				Comparator.comparing(SimulinkCloneFragment::getUniformPath)
						.thenComparing(SimulinkCloneFragment::getParentId));

		// @formatter:off
		StringPoolSerializer serializer = new StringPoolSerializer() {
			@Override
			protected void serializeData(DataOutputStream dos) throws IOException {
				dos.writeInt(fragments.size());
				for (SimulinkCloneFragment fragment : fragments) {
					writeString(fragment.getUniformPath(), dos);
					writeString(fragment.getParentId(), dos);

					List<String> blockNames = fragment.getBlockNames();
					// The block count takes one byte, which deserializeFragments reads back with
					// readByte.
					dos.writeByte(blockNames.size());
					for (String blockName : blockNames) {
						writeString(blockName, dos);
					}
				}
			}
		};
		// @formatter:on

		for (SimulinkCloneFragment fragment : fragments) {
			// Each string that serializeData passes to writeString is registered in the pool here
			// before serialize() runs, so this loop covers the same three kinds of fields.
			serializer.addString(fragment.getUniformPath());
			serializer.addString(fragment.getParentId());
			fragment.getBlockNames().forEach(serializer::addString);
		}
		return serializer.serialize();
	}

	private static List<SimulinkCloneFragment> deserializeFragments(MD5Digest hash, byte[] data) {
		List<SimulinkCloneFragment> result = new ArrayList<>();

		// A key with no stored value decodes to an empty list.
		if (data == null) {
			return result;
		}

		new StringPoolDeserializer() {

			@Override
			protected void deserializeData(DataInputStream din) throws IOException {
				int size = din.readInt();
				for (int i = 0; i < size; i++) {
					String uniformPath = readString(din);
					String parentId = readString(din);
					// Reads the single count byte written by writeByte in serializeFragments.
					int blockCount = din.readByte();
					List<String> blockNames = new ArrayList<>();
					for (int j = 0; j < blockCount; j++) {
						blockNames.add(readString(din));
					}
					// The key hash is passed in, so each fragment records which key it was stored
					// under.
					result.add(new SimulinkCloneFragment(uniformPath, parentId, blockNames, hash));
				}
			}
		}.deserialize(data);

		return result;
	}

}
