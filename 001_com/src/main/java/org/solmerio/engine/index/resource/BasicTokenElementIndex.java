package org.solmerio.engine.index.resource;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IUniformPathKeyIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Writes and reads the content of files as {@link BasicTokenElementInfo}s, i.e. without computing tokens. Works on
 * the same stores as the {@link TokenElementIndex}.
 */
@Index(name = TokenElementIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class BasicTokenElementIndex extends ValueIndexBase<BasicTokenElementInfo>
		implements IProjectIndex, IUniformPathKeyIndex<BasicTokenElementInfo> {

	/** The name by which processors read and write the index (as the content index, see {@link Index}). */
	public static final String INDEX_NAME = "basic-token-elements";

	/** Constructor. */
	public BasicTokenElementIndex(IStore store) {
		super(store);
	}

	// Writing and reading must use the same format, because this class shares its store with the
	// token element index.
	@Override
	protected byte[] valueToByteArray(BasicTokenElementInfo value) throws StorageException {
		return StorageUtils.serialize(value);
	}

	@Override
	protected BasicTokenElementInfo byteArrayToValue(byte[] bytes) throws StorageException {
		return StorageUtils.deserialize(bytes);
	}
}
