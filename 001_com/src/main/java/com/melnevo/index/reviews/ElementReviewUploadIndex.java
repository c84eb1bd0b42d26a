/*
 * Declares the project index named "element-review-uploads" that holds ElementReviewCommit
 * uploads, stored branched, backed up, compressed and without rollback. Storage behaviour comes
 * entirely from the base class; the persister creates instances over a store.
 */
package com.melnevo.index.reviews;

import com.melnevo.index.external.CommitAssociatedExternalUploadIndexBase;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index of type {@link ElementReviewCommit}.
 */
@Index(name = ElementReviewUploadIndex.INDEX_NAME, options = {EStorageOption.BRANCHED, EStorageOption.BACKUP,
        EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK})
public class ElementReviewUploadIndex extends CommitAssociatedExternalUploadIndexBase<ElementReviewCommit>
        implements IProjectIndex {

    /** The name of this index. */
    public static final String INDEX_NAME = "element-review-uploads";

    /**
     * For loading.
     */
    public ElementReviewUploadIndex(IStore store) {
        // Nothing is added beyond passing the store to the base class.
        super(store);
    }
}
