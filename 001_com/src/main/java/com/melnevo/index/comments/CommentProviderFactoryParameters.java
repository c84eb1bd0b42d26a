/*
 * Bundles the commented commit, two tracked-finding indexes, a method info index and a link
 * provider into one immutable holder. This lets every comment provider factory's create method
 * take a single argument and read only the fields it needs.
 */
package com.melnevo.index.comments;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Fields in this class should be used as parameters when instantiating ICommentProviderFactory objects.
 */
public class CommentProviderFactoryParameters {

    /**
     * The commit the comments are written for; factories pass it on, together with linkProvider,
     * to the providers they create.
     */
    public final CommitDescriptor commentedCommit;
    public final TrackedFindingsByIdIndex trackedFindingsByIdIndex;
    public final TrackedFindingsIndex trackedFindingsIndex;
    public final MethodInfoIndex methodInfoIndex;
    public final MelnevoCommitLinkProvider linkProvider;

    public CommentProviderFactoryParameters(CommitDescriptor commentedCommit,
                                            TrackedFindingsByIdIndex trackedFindingsByIdIndex,
                                            TrackedFindingsIndex trackedFindingsIndex, MethodInfoIndex methodInfoIndex,
                                            MelnevoCommitLinkProvider linkProvider) {
        this.commentedCommit = commentedCommit;
        this.trackedFindingsByIdIndex = trackedFindingsByIdIndex;
        this.trackedFindingsIndex = trackedFindingsIndex;
        this.methodInfoIndex = methodInfoIndex;
        this.linkProvider = linkProvider;
    }
}
