package com.melnevo.index.comments;

import java.util.function.Supplier;

/**
 * Used to define different ways multiple Findings can be clustered
 */
public enum EFindingClusterType {

    /**
     * Each constant carries the factory that turns its clusters into comments, so adding a cluster
     * type requires naming its factory here.
     */
    METHOD_STRUCTURE_FINDINGS(MethodStructureFindingsCommentProviderFactory::new),
    IDENTICAL_FINDING_TYPE(IdenticalFindingTypeCommentProviderFactory::new),
    SINGLE_FINDING(SingleFindingCommentProviderFactory::new);

    private final Supplier<ICommentProviderFactory> commentProviderFactorySupplier;

    EFindingClusterType(Supplier<ICommentProviderFactory> commentProviderFactorySupplier) {
        this.commentProviderFactorySupplier = commentProviderFactorySupplier;
    }

    /**
     * Generates a proper factory matching the final enum value.
     */
    public ICommentProviderFactory createCommentProviderFactory() {
        // A new factory instance is created on every call.
        return commentProviderFactorySupplier.get();
    }
}
