/*
 * Null-object submodule registry that treats every commit as having no submodules. Crawling yields
 * an empty set and content lookup yields nothing. Change-entry creation and submodule
 * initialization do nothing, whatever the commit, path or recursion depth.
 */
package com.melnevo.index.repository.git;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * A NullObject implementation of the {@link ISubModuleRegistry} interface.
 */
public class DisabledSubModuleRegistry implements ISubModuleRegistry {

    @Override
    public Set<String> crawl(RevCommit commit, String basePath, int recursionDepth) {
        // An empty set regardless of commit, base path or depth.
        return CollectionUtils.emptySet();
    }

    @Override
    public Optional<byte[]> getContent(String path, RevCommit commit, int recursionDepth) {
        // No content is ever found, for any path.
        return Optional.empty();
    }

    /**
     * The given change set is left exactly as passed in.
     */
    @Override
    public void createChangeEntries(RevCommit commit, RevCommit parentCommit, RepositoryChangeSet changeSet,
            String branchName, String basePath, int recursionDepth) {
    }

    /**
     * No revision gets any submodule initialized or synchronized.
     */
    @Override
    public void initAndSynchronizeSubModules(Collection<String> revisions, int recursionDepth) {
    }

}
