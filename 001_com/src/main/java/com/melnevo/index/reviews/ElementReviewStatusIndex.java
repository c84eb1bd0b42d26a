/*
 * Declares the branched project index named "review-status" holding one ElementReviewStatus value
 * per element path. Value storage and last-change tracking come from the base class; this class
 * only binds the value type and the name.
 */
package com.melnevo.index.reviews;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LastChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index of type {@link ElementReviewStatus}.
 */
@Index(name = ElementReviewStatusIndex.INDEX_NAME, options = {EStorageOption.BRANCHED})
public class ElementReviewStatusIndex extends LastChangeTrackingValueIndexBase<ElementReviewStatus>
        implements IProjectIndex {

    /** The name of this index. */
    public static final String INDEX_NAME = "review-status";

    /**
     * For loading.
     */
    public ElementReviewStatusIndex(IStore store) {
        // The store is handed to the base class unchanged.
        super(store);
    }
}
