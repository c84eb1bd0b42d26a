/*
 * Keeps, for each uniform path key, a list of tracked findings as a project index, turning each
 * list into bytes and back through FindingSerializationUtils. The two conversion methods must stay
 * symmetric, since whatever valueToByteArray writes is what byteArrayToValue later reads. In both
 * directions an IOException is rethrown as a StorageException, so callers only see storage
 * failures.
 */
package com.melnevo.index.tracking.index;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IUniformPathKeyIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Declares the index under INDEX_NAME with the compressed and branched storage options.
 */
@Index(name = TrackedFindingsIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class TrackedFindingsIndex extends ValueIndexBase<ArrayList<TrackedFinding>>
		implements IProjectIndex, IUniformPathKeyIndex<ArrayList<TrackedFinding>> {

	/** The name of this index. */
	public static final String INDEX_NAME = "tracked-findings";

	public TrackedFindingsIndex(IStore store) {
		super(store);
	}

	@Override
	protected byte[] valueToByteArray(ArrayList<TrackedFinding> value) throws StorageException {
		try (ByteArrayOutputStream byteStream = new ByteArrayOutputStream()) {
			try (DataOutputStream dataStream = new DataOutputStream(byteStream)) {
				FindingSerializationUtils.serializeFindingsList(value, dataStream);
				// Flushing before toByteArray makes sure everything written through the data
				// stream is in the byte buffer when it is copied out.
				dataStream.flush();
				return byteStream.toByteArray();
			}
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	@Override
	protected ArrayList<TrackedFinding> byteArrayToValue(byte[] bytes) throws StorageException {
		// Reads with deserializeFindingsList, so the bytes must have been written by
		// serializeFindingsList in valueToByteArray.
		try (DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(bytes))) {
			return FindingSerializationUtils.deserializeFindingsList(dataStream);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

}
