package org.solmerio.engine.index.repository;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.repository.base.CommitTreeExpansionResult;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.Pair;

/** A connection to a repository (version control system or artifact store) that provides commits and contents. */
public interface IRepositoryConnection extends AutoCloseable {

	/** Returns the identifier of the connection (the connector within the project). */
	String getConnectionIdentifier();

	/** Returns the name of the default branch. */
	String getDefaultBranchName();

	/** Returns a description of the location of the repository (e.g. its URL). */
	String getLocationDescription() throws RepositoryException;

	/** Returns whether the repository may contain commits that are not in the commit tree yet. */
	boolean isCommitTreeExpansionNeeded() throws RepositoryException;

	/** Adds the new commits of the repository to the commit tree. */
	CommitTreeExpansionResult expandCommitTreeNodes(ICommitTree commitTree) throws RepositoryException;

	/** Returns the changes of the revision relative to its parent revision. */
	RepositoryChangeSet getChangeSet(CommitTreeRevision revision, CommitTreeRevision parentRevision)
			throws RepositoryException;

	/** Returns the uniform paths of all included files at the revision. */
	Set<String> crawl(CommitTreeRevision revision) throws RepositoryException;

	/** Returns the author and the message of the commit of the revision. */
	Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision revision,
			List<CommitTreeRevision> parentRevisions) throws RepositoryException;

	/** Returns the content of the file at the revision. */
	byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException;

	/** Returns the contents of the files at the revision, in the order of the paths. */
	List<byte[]> getContent(List<String> paths, CommitTreeRevision revision) throws RepositoryException;

	/** Releases the resources of the connection. */
	@Override
	void close();
}
