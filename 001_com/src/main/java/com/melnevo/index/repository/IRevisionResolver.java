package com.melnevo.index.repository;

import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Knows how to resolve a single revision to a full {@link CommitDescriptor}.
 */
public interface IRevisionResolver {

	/**
	 * Given the repository-internal name for a revision, returns the fully qualified {@link CommitDescriptor}.
	 * <p>
	 * May throw {@link StorageException} if the communication to the Melnevo-Service does not work, or it cannot
	 * resolve the revision to a git hash in its internal storage despite expecting it to be there.
	 * <p>
	 * Returns {@link Optional#empty()}, if the resolution of the given {@code revisionName} to a {@link
	 * CommitDescriptor} cannot be completed, e.g. if the resolution to a git hash fails.
	 */
	Optional<CommitDescriptor> resolveToCommitDescriptor(String revisionName) throws StorageException;
}
