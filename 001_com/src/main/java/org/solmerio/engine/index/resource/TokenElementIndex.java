package org.solmerio.engine.index.resource;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IUniformPathKeyIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Index from uniform paths to the content of the files ({@link TokenElementInfo}s). A project may have several
 * such indexes, each under its own name (e.g. "content"). Elements stored as {@link BasicTokenElementInfo} (see
 * {@link BasicTokenElementIndex}) are read as token elements.
 */
@Index(name = TokenElementIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class TokenElementIndex extends ValueIndexBase<TokenElementInfo>
		implements IProjectIndex, IUniformPathKeyIndex<TokenElementInfo> {

	/** The name of the index. */
	public static final String INDEX_NAME = "content";

	/** Constructor. */
	public TokenElementIndex(IStore store) {
		super(store);
	}

	@Override
	protected byte[] valueToByteArray(TokenElementInfo value) throws StorageException {
		return StorageUtils.serialize(value);
	}

	@Override
	protected TokenElementInfo byteArrayToValue(byte[] bytes) throws StorageException {
		// Values are deserialized as the base type, so entries written as BasicTokenElementInfo
		// are read too and turned into token elements.
		return toTokenElementInfo(StorageUtils.deserialize(bytes));
	}

	/** Returns the given element as token element (creating one for a plain basic element). */
	/* package */ static TokenElementInfo toTokenElementInfo(BasicTokenElementInfo element) {
		// Null passes through. A TokenElementInfo is returned as the same object, not copied.
		if (element == null || element instanceof TokenElementInfo) {
			return (TokenElementInfo) element;
		}
		// Only these five fields are carried over into the new element.
		return new TokenElementInfo(element.getUniformPath(), element.getLanguage(), element.getText(),
				element.getFilterDeletions(), element.getDetails());
	}
}
