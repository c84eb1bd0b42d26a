package com.melnevo.index.repository.git;

import java.util.Objects;

import org.solmerio.engine.index.shared.RepositoryException;
import org.eclipse.jgit.revwalk.RevCommit;

/** Identifies a commit of a {@link GitSubModuleRepository} via a repository/revision pair. */
public class GitSubModuleCommitReference {

    /** The sub-module of this reference. */
    private final GitSubModuleRepository subModule;

    /** The revision of this reference. */
    private final String revision;

    /** Creates a new instance. */
    public GitSubModuleCommitReference(GitSubModuleRepository subModule, String revision) {
        this.subModule = subModule;
        this.revision = revision;
    }

    /**
     * Checks if the revision referenced by this instance exists in the referenced repository.
     */
    public boolean commitExists() {
        // Asks the sub-module repository for the revision, so the result reflects its current
        // local state.
        return subModule.getOptionalCommit(revision).isPresent();
    }

    /** Returns the sub-module of this reference. */
    public GitSubModuleRepository getSubModule() {
        return subModule;
    }

    /** Returns the revision of this reference. */
    public String getRevision() {
        return revision;
    }

    /**
     * Returns the commit referenced by this instance in the referenced repository.
     */
    public RevCommit getCommit() throws RepositoryException {
        return subModule.getCommit(revision);
    }

    @Override
    public int hashCode() {
        // Must stay consistent with equals, which compares the same two fields; instances serve as
        // keys in hash-based collections.
        return Objects.hash(subModule, revision);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof GitSubModuleCommitReference) {
            GitSubModuleCommitReference other = (GitSubModuleCommitReference) obj;
            // Throws NullPointerException if this instance was built with a null revision.
            return revision.equals(other.revision) && subModule.equals(other.subModule);
        } else {
            return false;
        }
    }
}
