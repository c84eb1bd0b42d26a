package org.solmerio.engine.persistence.index.schema;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.cache.StorageCacheProvider.StorageSystemCacheProvider;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.InvalidatingStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Storage system that knows its {@link IndexSchema} and opens indexes according to it: stores are
 * compressed and branched as the schema says, and writes invalidate the caches of the storage
 * system. The schema is kept in the store {@link #SCHEMA_STORE_NAME} of the storage system.
 */
public class SchemaAwareStorageSystem implements IStorageSystem, AutoCloseable {

	/** Name of the store holding the schema. */
	public static final String SCHEMA_STORE_NAME = "_schema";

	/** Key of the schema in its store. */
	private static final byte[] SCHEMA_KEY = { 's', 'c', 'h', 'e', 'm', 'a' };

	/** The underlying storage system. */
	private final IStorageSystem storageSystem;

	/** The caches of the storage system. */
	private final StorageSystemCacheProvider cacheProvider;

	/** The schema; loaded on first use. */
	private IndexSchema schema;

	/** Whether this was closed. */
	private volatile boolean closed;

	/** Constructor. */
	public SchemaAwareStorageSystem(IStorageSystem storageSystem, StorageSystemCacheProvider cacheProvider) {
		this.storageSystem = storageSystem;
		this.cacheProvider = cacheProvider;
	}

	/** Returns the underlying storage system. */
	public IStorageSystem getStorageSystem() {
		return storageSystem;
	}

	/** Returns the cache provider of this storage system. */
	public StorageSystemCacheProvider getCacheProvider() {
		return cacheProvider;
	}

	/** Returns the schema (an empty one if none was saved). */
	public synchronized IndexSchema getSchema() throws StorageException {
		if (schema == null) {
			// The schema is loaded from the underlying system, so the first load neither checks
			// for close nor goes through the invalidating wrapper.
			schema = loadSchema(storageSystem);
		}
		return schema;
	}

	/** Loads the schema saved in the given storage system (an empty one if none was saved). */
	public static IndexSchema loadSchema(IStorageSystem storageSystem) throws StorageException {
		IndexSchema stored = StorageUtils.deserialize(storageSystem.openStore(SCHEMA_STORE_NAME).get(SCHEMA_KEY));
		// With nothing saved, an empty schema is returned; it is not saved.
		if (stored == null) {
			return new IndexSchema();
		}
		return stored;
	}

	/** Stores the schema, replacing the previous one. */
	public synchronized void saveSchema(IndexSchema newSchema) throws StorageException {
		// The write goes through openStore, so it invalidates caches and fails after close. The
		// cached schema changes only after the write succeeds.
		openStore(SCHEMA_STORE_NAME).put(SCHEMA_KEY, StorageUtils.serialize(newSchema));
		schema = newSchema;
	}

	/** Whether the schema contains a store of the given name. */
	public boolean hasIndex(String name) throws StorageException {
		return getSchema().hasEntry(name);
	}

	/** Opens the raw store of the given name (neither decompressed nor branched). */
	@Override
	public IStore openStore(String name) throws StorageException {
		checkOpen();
		// Every store opened here is wrapped, so writes through any of them invalidate the caches.
		return new InvalidatingStore(storageSystem.openStore(name), cacheProvider);
	}

	@Override
	public Set<String> listStores() throws StorageException {
		// No close check here, so stores can still be listed after close.
		return storageSystem.listStores();
	}

	@Override
	public void removeStore(String name) throws StorageException {
		checkOpen();
		storageSystem.removeStore(name);
		// The caches are cleared after removal so they do not serve data of the removed store.
		cacheProvider.invalidate();
	}

	/** Opens the project index of the given class in the store named by its annotation. */
	public <T> T openProjectIndex(Class<T> indexClass, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// Project and global indexes are opened the same way; only the method names differ.
		return openIndex(indexClass, getIndexName(indexClass), historyAccessOption);
	}

	/** Opens the project index of the given class in the store of the given name. */
	public <T> T openProjectIndex(Class<T> indexClass, String name, HistoryAccessOption historyAccessOption)
			throws StorageException {
		return openIndex(indexClass, name, historyAccessOption);
	}

	/** Opens the global index of the given class. */
	public <T> T openGlobalIndex(Class<T> indexClass, HistoryAccessOption historyAccessOption)
			throws StorageException {
		return openIndex(indexClass, getIndexName(indexClass), historyAccessOption);
	}

	/** Opens the global index of the given class without history access. */
	public <T> T openGlobalIndex(Class<T> indexClass) throws StorageException {
		// Works only for unbranched stores; a branched store throws in openIndexStore without an
		// option.
		return openGlobalIndex(indexClass, null);
	}

	/** Opens the index of the given class in the store of the given name. */
	public <T> T openIndex(Class<T> indexClass, String name, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// An entry derived from the class is used for this call only; it is not added to the
		// schema.
		IStore store = openIndexStore(name, getEntry(name, indexClass, false), historyAccessOption);
		return createIndex(indexClass, store);
	}

	/**
	 * Opens the store of the given name for an index of the given class, with the storage options
	 * from the schema of the given storage system. If that schema has no entry for the store, the
	 * options of the class are used, unless an entry is required. Without history access option a
	 * branched store is opened with all its commits, as stored.
	 */
	public IStore openStoreChecked(String name, Class<?> indexClass, SchemaAwareStorageSystem schemaSource,
			boolean requireSchemaEntry, HistoryAccessOption historyAccessOption) throws StorageException {
		// The entry comes from the schema source, but the store is opened in this system.
		SchemaEntry entry = schemaSource.getEntry(name, indexClass, requireSchemaEntry);
		if (historyAccessOption == null) {
			// Without an option, a branched store is returned raw, with all its commits, and
			// undecorated.
			return openUnbranchedStore(name, entry);
		}
		return openIndexStore(name, entry, historyAccessOption);
	}

	/** Opens the branching layer of the (branched) store of the index class. */
	public IBranchingLayer openBranchingLayer(Class<?> indexClass) throws StorageException {
		return openBranchingLayer(getIndexName(indexClass), indexClass);
	}

	/** Opens the branching layer of the (branched) store of the given name. */
	public IBranchingLayer openBranchingLayer(String name, Class<?> indexClass) throws StorageException {
		SchemaEntry entry = getEntry(name, indexClass, false);
		// An entry derived from the class can also be branched.
		if (!entry.hasOption(EStorageOption.BRANCHED)) {
			throw new StorageException("Store " + name + " is not branched.");
		}
		// The layer works on the decompressed store below any branch view.
		return new CommitLayeringBranchingLayer(openUnbranchedStore(name, entry));
	}

	/** Returns the schema entry of the store, or one from the class if missing and allowed. */
	private SchemaEntry getEntry(String name, Class<?> indexClass, boolean required) throws StorageException {
		SchemaEntry entry = getSchema().getEntry(name);
		if (entry != null) {
			return entry;
		}
		if (required) {
			throw new StorageException("Store " + name + " is not part of the schema.");
		}
		if (indexClass.getAnnotation(Index.class) == null) {
			throw new StorageException("Index class " + indexClass.getName() + " has no @Index annotation.");
		}
		// This entry is derived from the class annotation and is not stored.
		return new SchemaEntry(name, indexClass);
	}

	private IStore openIndexStore(String name, SchemaEntry entry, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// Compression sits below branching, so the branch view sees decompressed values.
		IStore store = openUnbranchedStore(name, entry);
		if (entry.hasOption(EStorageOption.BRANCHED)) {
			if (historyAccessOption == null) {
				throw new StorageException("Branched store " + name + " needs a history access option.");
			}
			if (historyAccessOption.getBranchName() == null) {
				// Without a branch, the default branch of the project is read.
				historyAccessOption = historyAccessOption
						.onBranch(openProjectIndex(CommitDescriptorIndex.class, null).getDefaultBranchName());
			}
			// A parent branch given by the caller is kept. The branch name can still be null if
			// the project has no default branch.
			if (historyAccessOption.getBranchName() != null
					&& historyAccessOption.getExplicitParentBranchName() == null) {
				historyAccessOption = withForkCommit(store, historyAccessOption);
			}
			// The store is created only after the branch and the parent are settled.
			store = historyAccessOption.createStore(store, entry);
		}
		// The decorator wraps the final view, branched or not. openUnbranchedStore and
		// openStoreChecked without an option skip it.
		return getSchema().decorate(store);
	}

	/**
	 * Returns the option with the commit on another branch that its branch was forked from as explicit parent, if
	 * the branched (raw) store has no commit of the branch at or before the option's time, or only older ones than
	 * the option's commit when that is based on another branch (as a later pre-commit upload), so that the branch
	 * reads (and builds on) what it inherits from its fork; else the option itself. The fork is found by following
	 * the first parents of the analysed commits of the branch.
	 */
	private HistoryAccessOption withForkCommit(IStore store, HistoryAccessOption option) throws StorageException {
		String branchName = option.getBranchName();
		boolean head = option.isReadHead() && !option.hasWriteTimestamp();
		// A head read without a write timestamp looks for the newest commit of the branch at any
		// time.
		long timestamp = head ? Long.MAX_VALUE - 1 : option.getTimestamp();
		BranchCommitInfo ownCommit = new CommitLayeringBranchingLayer(store).getNewestCommitBeforeOrAt(branchName,
				timestamp);
		// The option stays as it is if the branch has its own data for a head read, or a commit
		// exactly at the requested time.
		if (ownCommit != null && (head || ownCommit.getTimestamp() == timestamp)) {
			return option;
		}
		CommitDescriptorIndex commitIndex = openProjectIndex(CommitDescriptorIndex.class, null);
		// Only older own commits exist here. The fork is used only if the commit at the requested
		// time has a first parent on another branch. An unknown commit keeps the option.
		if (ownCommit != null) {
			ParentedCommitDescriptor commit = commitIndex.getCommit(new CommitDescriptor(branchName, timestamp));
			if (commit == null || commit.getFirstParentCommit() == null
					|| commit.getFirstParentCommit().getBranchName().equals(branchName)) {
				return option;
			}
		}
		Optional<CommitDescriptor> latest = commitIndex
				.getFirstActualCommitBeforeOrAt(new CommitDescriptor(branchName, timestamp), Long.MIN_VALUE);
		ParentedCommitDescriptor current = null;
		if (latest.isPresent()) {
			current = commitIndex.getCommit(latest.get());
		}
		// The walk follows first parents until one lies on another branch; that parent is the
		// fork. A chain that ends or reaches an unknown commit leaves the option unchanged.
		while (current != null && current.getFirstParentCommit() != null) {
			CommitDescriptor parent = current.getFirstParentCommit();
			if (!parent.getBranchName().equals(branchName)) {
				HistoryAccessOption result = option.onBranch(branchName);
				// The fork commit becomes the explicit parent, so the branch reads what it
				// inherits up to that commit.
				result.setExplicitParentCommit(parent.getBranchName(), parent.getTimestamp());
				return result;
			}
			current = commitIndex.getCommit(parent);
		}
		return option;
	}

	/** Opens the store of the schema entry, decompressed if compressed, but not branched. */
	public IStore openUnbranchedStore(String name, SchemaEntry entry) throws StorageException {
		IStore store = openStore(name);
		if (entry.hasOption(EStorageOption.COMPRESSED)) {
			// The compressing wrapper sits over the invalidating one, so compressed writes still
			// invalidate caches.
			store = new CompressingStore(store);
		}
		return store;
	}

	/** Returns the name of the index class's store, as its {@link Index} annotation gives it. */
	public static String getIndexName(Class<?> indexClass) throws StorageException {
		Index annotation = indexClass.getAnnotation(Index.class);
		if (annotation == null) {
			throw new StorageException("Index class " + indexClass.getName() + " has no @Index annotation.");
		}
		return annotation.name();
	}

	/** Creates an index of the class on the store through its constructor taking an {@link IStore}. */
	public static <T> T createIndex(Class<T> indexClass, IStore store) throws StorageException {
		try {
			// Only a public constructor with exactly one IStore parameter is found.
			Constructor<T> constructor = indexClass.getConstructor(IStore.class);
			return constructor.newInstance(store);
		} catch (InvocationTargetException e) {
			// The constructor's own exception is unwrapped so that the message shows the real
			// cause.
			throw new StorageException("Could not create index " + indexClass.getName() + ": "
					+ e.getCause().getMessage(), e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new StorageException("Index class " + indexClass.getName()
					+ " needs a public constructor taking only a store.", e);
		}
	}

	private void checkOpen() throws StorageException {
		// Only openStore and removeStore check this. getSchema, listStores and stores opened
		// earlier keep working after close.
		if (closed) {
			throw new StorageException("The storage system was closed.");
		}
	}

	/** Closes this view of the storage system; stores cannot be opened through it afterwards. */
	@Override
	public void close() {
		// Volatile so other threads see the close. The underlying storage system is not closed.
		closed = true;
	}
}
