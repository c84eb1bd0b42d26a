package org.solmerio.engine.index.resource;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IUniformPathKeyIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** The raw (binary) content of files, e.g. of models, by uniform path. */
@Index(name = BinaryElementIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class BinaryElementIndex extends ValueIndexBase<byte[]> implements IProjectIndex, IUniformPathKeyIndex<byte[]> {

	/** The name of the index. */
	public static final String INDEX_NAME = "binary-content";

	/** Constructor. */
	public BinaryElementIndex(IStore store) {
		super(store);
	}

	/** The content is stored as it is. */
	@Override
	protected byte[] valueToByteArray(byte[] value) {
		// The caller's array is stored without a copy, so it should not be changed after it is
		// passed in.
		return value;
	}

	/** The content is stored as it is. */
	@Override
	protected byte[] byteArrayToValue(byte[] bytes) {
		// The stored array is returned without a copy.
		return bytes;
	}
}
