package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Maps the revisions of the repositories (e.g. commit hashes) to the commits under which they were analyzed. */
@Index(name = RepositoryRevisionIndex.INDEX_NAME)
public class RepositoryRevisionIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "repository-revisions";

	/** Constructor. */
	public RepositoryRevisionIndex(IStore store) {
		super(store);
	}

	/** Records that the revision was analyzed under the commit (a revision may occur on several branches). */
	public void addRevision(String revision, CommitDescriptor commit) throws StorageException {
		// Each commit is held once per revision; equality of CommitDescriptor decides duplicates,
		// so a repeated call writes nothing.
		List<CommitDescriptor> commits = getCommits(revision);
		if (commits.contains(commit)) {
			return;
		}
		ArrayList<CommitDescriptor> newCommits = new ArrayList<>(commits);
		newCommits.add(commit);
		// The whole list is rewritten under the revision as key.
		store.putWithString(revision, StorageUtils.serialize(newCommits));
	}

	/** Returns the commits under which the revision was analyzed, ordered by timestamp. */
	public List<CommitDescriptor> getCommits(String revision) throws StorageException {
		// Nothing stored for the revision yields null, handled below.
		ArrayList<CommitDescriptor> commits = StorageUtils.deserialize(store.getWithString(revision));
		if (commits == null) {
			// This list is immutable, unlike the one returned below.
			return Collections.emptyList();
		}
		// The list is stored in insertion order and sorted on every read, so the first element is
		// always the earliest.
		commits.sort(CommitDescriptor.BY_TIMESTAMP_COMPARATOR);
		return commits;
	}

	/** Returns the earliest commit under which the revision was analyzed, if any. */
	public Optional<CommitDescriptor> getFirstCommit(String revision) throws StorageException {
		// Empty when the revision was never recorded.
		return getCommits(revision).stream().findFirst();
	}
}
