package org.solmerio.engine.index.core;

import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.cache.StorageCacheProvider.StorageSystemCacheProvider;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Storage system of a project that can resolve commits given by users to the actual commits of the
 * project (see {@link CommitResolver}).
 */
public class CommitResolvingStorageSystem extends SchemaAwareStorageSystem {

	/** Resolves the commits. */
	private final CommitResolver commitResolver;

	/** Whether commits that cannot be resolved are used as given rather than rejected. */
	private final boolean keepUnresolvableCommits;

	/** Constructor. */
	public CommitResolvingStorageSystem(IStorageSystem storageSystem, StorageSystemCacheProvider cacheProvider,
			CommitResolver commitResolver, boolean keepUnresolvableCommits) {
		super(storageSystem, cacheProvider);
		this.commitResolver = commitResolver;
		this.keepUnresolvableCommits = keepUnresolvableCommits;
	}

	/** Constructor for a storage system that reads through the given one. */
	public CommitResolvingStorageSystem(SchemaAwareStorageSystem storageSystem,
			StorageSystemCacheProvider cacheProvider, CommitResolver commitResolver, boolean keepUnresolvableCommits) {
		// Passes the storage system underneath the given one, so this instance reads the same
		// store through its own cache provider.
		this(storageSystem.getStorageSystem(), cacheProvider, commitResolver, keepUnresolvableCommits);
	}

	/**
	 * Returns the actual commit of the project for the given one. Throws if there is none, unless
	 * unresolvable commits are kept.
	 */
	public CommitDescriptor resolveCommit(CommitDescriptor commit) throws StorageException {
		// Opens the project's commit index on every call; nothing is cached here between
		// resolutions.
		Optional<CommitDescriptor> resolved = commitResolver.resolve(commit,
				openProjectIndex(CommitDescriptorIndex.class, null));
		if (resolved.isPresent()) {
			return resolved.get();
		}
		// With this flag set, callers can get back a commit that is not in the index, such as an
		// unresolved head commit or a timestamp between two commits.
		if (keepUnresolvableCommits) {
			return commit;
		}
		// The message includes the commit's string form, which shows the branch and time that
		// failed to resolve.
		throw new StorageException("No commit found for " + commit);
	}
}
