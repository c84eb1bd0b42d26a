/*
 * Migrates each commit of a branched store into a new value format: every stored value is parsed
 * as a serialized object graph and rewritten as a compact record of a path string and two
 * integers. migrate lists the commits of the input, sorts them, and opens a reading view on the
 * input and an inserting view on the output for each one. migrateAndCopyStoreForSingleCommit first
 * scans what the output commit already holds. It then writes only the values that differ and
 * deletes keys the input no longer has, so running it again over a partly written output brings
 * that output in line with the input.
 */
package com.melnevo.index.migration;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IBatchStorageMigrator;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfoBasedBranchingLayerBase;
import org.solmerio.engine.persistence.store.branched.BranchCommitInsertingStore;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;

/**
 * @see org.solmerio.engine.coverage.index.csharp.mapping.MappingBlock
 */
public class MigrateVersion44DotnetMappingIndex implements IBatchStorageMigrator {

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V44;
	}

	/**
	 * Walks the commits one at a time, and each one is migrated completely before the next starts;
	 * temporaryStoreFactory is not used.
	 */
	@Override
	public void migrate(IStore input, IStore output, IFactory<IStore, StorageException> tempStoreFactory)
			throws StorageException {
		// All views below are built on these wrappers rather than on the raw stores, so reading
		// and writing go through the same CompressingStore layer on both sides.
		IStore compressedInput = new CompressingStore(input);
		IStore compressedOutput = new CompressingStore(output);

		CommitLayeringBranchingLayer inputLayer = new CommitLayeringBranchingLayer(compressedInput);

		List<byte[]> commitKeys = inputLayer.getCommitKeys();

		// Each commit key is parsed into a pair of a String and a Long, which is what lets the
		// commits be ordered and their names rebuilt.
		List<Pair<String, Long>> parts = CollectionUtils.map(commitKeys,
				BranchCommitInfoBasedBranchingLayerBase::parseCommitKey);
		// Sorts ascending by the Long part, so a commit whose pair holds 5 is migrated before one
		// whose pair holds 9.
		Collections.sort(parts, Comparator.comparing(ImmutablePair::getSecond));

		for (Pair<String, Long> part : parts) {
			// Rebuilds the commit name from the parsed pair; it is used both to read the commit's
			// info and as the name of the output commit.
			byte[] commitName = BranchCommitInfoBasedBranchingLayerBase
					.createCommitName(part.getFirst(), part.getSecond());
			BranchCommitInfo commit = inputLayer.readCommit(commitName);

			BranchCommitReadingStore readView = new BranchCommitReadingStore(compressedInput, commitName);
			// The output commit gets the input commit's name and its parent commit name, so the
			// commit structure of the input is repeated in the output.
			BranchCommitInsertingStore writeView = new BranchCommitInsertingStore(compressedOutput, commitName,
					commit.getParentCommitName());

			migrateAndCopyStoreForSingleCommit(readView, writeView);
		}
	}

	/** Migrate all values from one view into the other. */
	private static void migrateAndCopyStoreForSingleCommit(BranchCommitReadingStore readView,
			BranchCommitInsertingStore writeView) throws StorageException {

		// Records what the output commit already holds before anything is written. Keys still in
		// this map after the input scan exist only in the output and are deleted at the end.
		Map<ByteArrayWrapper, byte[]> existingValues = new HashMap<>();
		// The map is guarded by a lock in both scans, so the callbacks may safely run on more than
		// one thread.
		writeView.scan(new byte[] {}, (key, value) -> {
			synchronized (existingValues) {
				// add the info that the value is already present in the original view
				existingValues.put(new ByteArrayWrapper(key), value);
			}
		});

		// Collects the writes during the scan so they can be sent as one batch after it finishes.
		PairList<byte[], byte[]> valuesToInsert = new PairList<>();
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				try {
					byte[] existingValue;
					synchronized (existingValues) {
						// Removing the key marks it as present in the input. It also returns the
						// value already stored, or null if the output has none for this key.
						existingValue = existingValues.remove(new ByteArrayWrapper(key));
					}
					// Arrays.equals treats null as different from any array, so a key missing from
					// the output is always queued, while a value the output already holds
					// unchanged is skipped.
					byte[] newValue = migrateValue(value);
					// catch the case that the value got migrated, but the insertion to the original view crashed
					if (!Arrays.equals(existingValue, newValue)) {
						synchronized (valuesToInsert) {
							valuesToInsert.add(key, newValue);
						}
					}
				} catch (IOException e) {
					// The callback may only throw StorageException, so parse and serialization
					// errors from migrateValue are wrapped.
					throw new StorageException(e);
				}
			}
		};
		readView.scan(new byte[] {}, callback);

		// Runs after the scan and before any put or remove, so an error caught during the scan
		// stops this commit before it writes anything.
		callback.throwCaughtException();

		// Nothing is written when every migrated value already matched the output.
		if (!valuesToInsert.isEmpty()) {
			writeView.put(valuesToInsert);
		}

		if (!existingValues.isEmpty()) {
			// remove all entries from the original view, where the migration deleted entries
			writeView.remove(CollectionUtils.map(existingValues.keySet(), ByteArrayWrapper::getBytes));
		}
	}

	/**
	 * Parses the value, reads the uniformPath string and the region's start and end from it, and
	 * writes them with DataOutputStream. For the path "a/b" with start 3 and end 7, writeUTF
	 * writes a two-byte length 3 and then the three bytes of the path, and each writeInt adds four
	 * big-endian bytes, 13 bytes in all. writeUTF throws if the encoded path needs more than 65535
	 * bytes.
	 */
	private static byte[] migrateValue(byte[] bytes) throws IOException {
		SerializedEntityPool entityPool = SerializedEntityParser.parse(bytes);
		// Expects the value's first root entity to be the serialized object; the cast fails for
		// any other kind of entity.
		SerializedObject root = (SerializedObject) entityPool.getRootEntities().get(0);

		// get the uniformPath of the MappingBlock
		int uniformPathHandle = (int) root.getFieldValue("uniformPath");
		// Fields that refer to other objects hold integer handles, which are looked up in the pool
		// to get the string object.
		SerializedStringObject uniformPath = entityPool.getEntity(uniformPathHandle, SerializedStringObject.class);
		String uniformPathString = uniformPath.getValue();

		// get the Region of the MappingBlock
		int regionHandle = (int) root.getFieldValue("region");
		SerializedObject region = entityPool.getEntity(regionHandle, SerializedObject.class);

		// Region.getStart() stores the start occurrence in the field '1'
		int start = (int) region.getFieldSet(0).getValue(1);
		// Region.getEnd() stores the end occurrence in the field '0'
		int end = (int) region.getFieldSet(0).getValue(0);

		// write new wrapper object as migrated value
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream(); DataOutputStream dos = new DataOutputStream(baos)) {
			// The order of the writes defines the new format: path, then start, then end.
			dos.writeUTF(uniformPathString);
			dos.writeInt(start);
			dos.writeInt(end);
			dos.flush();
			return baos.toByteArray();
		}
	}

}
