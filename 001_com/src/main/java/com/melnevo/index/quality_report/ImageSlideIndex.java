/*
 * Keeps slide images in a global store keyed by their image id string, writing each byte array
 * through StorageUtils serialization and reading it back through deserialization, so the two must
 * stay paired. The index is registered with the backup option only, and listing the keys is the
 * way to find every stored image.
 */
package com.melnevo.index.quality_report;

import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Stores images for slides. */
@Index(name = ImageSlideIndex.INDEX_NAME, options = { EStorageOption.BACKUP })
public class ImageSlideIndex extends IndexBase implements IGlobalIndex {

	/** Constant <code>INDEX_NAME="image-slide-index"</code> */
	protected static final String INDEX_NAME = "image-slide-index";

	/** Constructor. */
	public ImageSlideIndex(IStore store) {
		super(store);
	}

	/** Gets the slide image */
	public byte[] getSlideImage(String imageId) throws StorageException {
		return StorageUtils.deserialize(store.getWithString(imageId));
	}

	/** Stores the given image. */
	public void storeSlideImage(String imageId, byte[] image) throws StorageException {
		store.putWithString(imageId, StorageUtils.serialize(image));
	}

	/** Returns the list of all image ids */
	public List<String> getAllImageIds() throws StorageException {
		// The keys listed here are the image ids passed to storeSlideImage.
		return StorageUtils.listStringKeys(store);
	}
}
