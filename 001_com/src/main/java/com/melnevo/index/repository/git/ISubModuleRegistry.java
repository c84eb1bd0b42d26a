package com.melnevo.index.repository.git;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.shared.RepositoryException;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Describes the connection between a parent repository and its sub-modules.
 */
public interface ISubModuleRegistry {

    /**
     * Returns a set of paths of all files contained in any sub-modules referenced from within the given {@code commit} and its transitive sub-modules.
     *
     * @param basePath       The path of the sub-module containing this instance relative to the top-level Git repository's root directory.
     * @param recursionDepth The remaining recursion depth to process; nothing is processed if it is 0 or less.
     * @throws RepositoryException If {@code commit} or one of its sub-modules cannot be accessed properly.
     */
    Set<String> crawl(RevCommit commit, String basePath, int recursionDepth)
            throws RepositoryException;

    /**
     * Returns the contents of the file contained in any sub-modules referenced from within the given {@code commit} and its transitive sub-modules. If the
     * file is contained in any of them, the content is returned and the search is aborted.
     *
     * @param path           The path of the file to retrieve.
     * @param commit         The commit to search.
     * @param recursionDepth The remaining recursion depth to process; nothing is processed if it is 0 or less.
     * @throws RepositoryException If {@code commit} or one of its sub-modules cannot be accessed properly.
     */
    Optional<byte[]> getContent(String path, RevCommit commit, int recursionDepth)
            throws RepositoryException;

    /**
     * Adds any changes in {@code this} registry's sub-modules between two parent commits to the given change set.
     *
     * @param commit         The first commit for which to compute the diff.
     * @param parentCommit   The second commit for which to compute the diff.
     * @param changeSet      The change set to fill with sub-module changes.
     * @param branchName     The branch name for which to compute the diff. Only transmitted to sub-modules.
     * @param recursionDepth The remaining recursion depth to process; nothing is processed if it is 0 or less.
     * @throws RepositoryException If one of the two commits or some of their sub-modules cannot be accessed properly.
     */
    void createChangeEntries(RevCommit commit, RevCommit parentCommit,
                             RepositoryChangeSet changeSet, String branchName,
                             String basePath, int recursionDepth) throws RepositoryException;

    /**
     * Initializes and synchronizes all Git sub-module repositories contained in the given {@code revisions} and their transitive sub-modules.
     *
     * @param revisions      The revisions to process.
     * @param recursionDepth The remaining recursion depth to process; nothing is processed if it is 0 or less.
     */
    void initAndSynchronizeSubModules(Collection<String> revisions, int recursionDepth)
            throws RepositoryException;
}
