/*
 * Rewrites each stored blacklist commit so that every blacklist info held by its events carries a
 * type. migrateValue reads the value bytes through a class-name migrator. The constructor must set
 * up that migrator first, mapping the stored class names to the local V51 and V42 classes. It then
 * replaces each present info with a typed copy and writes the same commit object back through the
 * migrator.
 */
package com.melnevo.index.migration.blacklisttype;

import com.melnevo.core.migration.store.BranchBasedStoreBatchMigratorBase;
import com.melnevo.index.migration.ClassNameMigrator;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitAssociatedObjectBase;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitDescriptor;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42ParentedCommitDescriptor;

import java.util.Optional;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.UnmodifiableIterator;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * This migration ensures a type is set for all blacklist infos.
 */
public class MigrateVersion51BlacklistInfos extends BranchBasedStoreBatchMigratorBase {
	/** Maps the stored full class names to the intermediate migration classes. */
	private final ClassNameMigrator classNameMigrator;

	/**
	 * Constructor
	 */
	public MigrateVersion51BlacklistInfos() {
		super(EStorageSystemVersion.STORAGE_SYSTEM_V51, true);

		this.classNameMigrator = new ClassNameMigrator();
		// Each type a stored commit contains, from the enums up to the commit base class, gets its
		// own mapping here.
		this.classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.service.shared.data.EFindingBlacklistType",
				V51EFindingBlacklistType.class);
		this.classNameMigrator.registerIntermediateClass(
				"com.melnevo.index.blacklisting.EFindingBlacklistUpdateType",
				V51EFindingBlacklistUpdateType.class);
		this.classNameMigrator.registerIntermediateClass(
				"com.melnevo.index.blacklisting.FindingBlacklistCommit",
				V51FindingBlacklistCommit.class);
		this.classNameMigrator.registerIntermediateClass(
				"com.melnevo.index.blacklisting.FindingBlacklistEvent",
				V51FindingBlacklistEvent.class);
		this.classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.service.shared.data.FindingBlacklistInfo",
				V51FindingBlacklistInfo.class);
		// The commit descriptors and the commit base class map to the V42 clone classes, not to
		// new V51 copies.
		this.classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.index.shared.CommitDescriptor",
				MigrateV42CommitDescriptor.class);
		this.classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.index.shared.ParentedCommitDescriptor",
				MigrateV42ParentedCommitDescriptor.class);
		this.classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.index.shared.CommitAssociatedObjectBase",
				MigrateV42CommitAssociatedObjectBase.class);
	}

	protected byte[] migrateValue(byte[] key, byte[] value) throws StorageException {
		// A value that does not deserialize to a blacklist commit fails this cast with a
		// ClassCastException.
		V51FindingBlacklistCommit blacklistCommit = (V51FindingBlacklistCommit) this.classNameMigrator
				.deserialize(value);

		UnmodifiableSet<V51FindingBlacklistEvent> blacklistEvents = blacklistCommit.getBlacklistEvents();
		// The set is unmodifiable, but its events are changed in place through setBlacklistInfo,
		// so no new set is built.
		for (UnmodifiableIterator<V51FindingBlacklistEvent> iterator = blacklistEvents.iterator(); iterator
				.hasNext();) {
			V51FindingBlacklistEvent blacklistEvent = iterator.next();
			Optional<V51FindingBlacklistInfo> blacklistInfo = blacklistEvent.getBlacklistInfo();
			// An event without an info is left unchanged.
			if (blacklistInfo.isPresent()) {
				// Example: an untyped info with the rationale "A False Positive" lowercases to
				// contain both "false" and "positive", so it becomes FALSE_POSITIVE. An untyped
				// info with "ok for now" becomes TOLERATION. An info that already has a type is
				// kept as is.
				blacklistEvent.setBlacklistInfo(V51FindingBlacklistInfo.ensureBlacklistTypeSet(blacklistInfo.get()));
			}
		}

		return this.classNameMigrator.serialize(blacklistCommit);
	}
}
