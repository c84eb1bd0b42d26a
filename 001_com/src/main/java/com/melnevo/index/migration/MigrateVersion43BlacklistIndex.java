/*
 * Rebuilds the blacklist index as a chain of commits on the "##ext-main-branch##" branch. All
 * stored blacklist infos are first read and grouped by their own timestamp. Then one commit is
 * written for each distinct timestamp in ascending order. Each commit bundles one "added" event
 * per info, and each names the previous commit as its parent. Old and new objects are read and
 * written through the clone classes registered with classNameMigrator.
 */
package com.melnevo.index.migration;

import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitAssociatedObjectBase;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitDescriptor;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42EFindingBlacklistUpdateType;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42FindingBlacklistCommit;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42FindingBlacklistEvent;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42FindingBlacklistInfo;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IBatchStorageMigrator;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfoBasedBranchingLayerBase;
import org.solmerio.engine.persistence.store.branched.BranchCommitInsertingStore;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Migrates the blacklist index. The new format just bundles all individual
 * blacklist infos together into a "commit".
 */
public class MigrateVersion43BlacklistIndex implements IBatchStorageMigrator {

	/**
	 * The classNameMigrator field initializer runs before this constructor body, even though the
	 * field is declared further down, so the registrations here never see a null field.
	 */
	public MigrateVersion43BlacklistIndex() {
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.service.shared.data.FindingBlacklistInfo",
				MigrateV42FindingBlacklistInfo.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.CommitDescriptor",
				MigrateV42CommitDescriptor.class);
		classNameMigrator.registerIntermediateClass("com.melnevo.index.blacklisting.FindingBlacklistCommit",
				MigrateV42FindingBlacklistCommit.class);
		classNameMigrator.registerIntermediateClass("com.melnevo.index.blacklisting.FindingBlacklistEvent",
				MigrateV42FindingBlacklistEvent.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.CommitAssociatedObjectBase",
				MigrateV42CommitAssociatedObjectBase.class);
		classNameMigrator.registerIntermediateClass("com.melnevo.index.blacklisting.EFindingBlacklistUpdateType",
				MigrateV42EFindingBlacklistUpdateType.class);
	}

	private static final String EXT_MAIN_BRANCH = "##ext-main-branch##";
	/** The key for storing the latest commit for the branch. */
	private static final byte[] COMMIT_KEY = StringUtils.stringToBytes("#-#commit#-#");
	private static final String HIDDEN_KEY = "last-change-timestamp-key";
	private final ClassNameMigrator classNameMigrator = new ClassNameMigrator();

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V43;
	}

	@Override
	public void migrate(IStore input, IStore output, IFactory<IStore, StorageException> tempStoreFactory)
			throws StorageException {
		ListMap<Long, MigrateV42FindingBlacklistInfo> blacklistInfos = extractBlacklistInfos(input);

		// All writes below go through this CompressingStore wrapper rather than the given store
		// directly.
		output = new CompressingStore(output);

		// Null marks the first commit as having no parent.
		byte[] parentCommitName = null;

		// Sorting makes the parent chain follow time order. For example, timestamps 9, 3 and 5
		// produce commit 3 with a null parent, then commit 5 with parent 3, then commit 9 with
		// parent 5.
		for (Long timestamp : CollectionUtils.sort(blacklistInfos.getKeys())) {
			byte[] commitName = BranchCommitInfoBasedBranchingLayerBase.createCommitName(EXT_MAIN_BRANCH,
					timestamp);

			// A fresh inserting store is made for each commit, so each put lands in that commit
			// and is linked to parentCommitName.
			IStore branchedInsertStore = new BranchCommitInsertingStore(output, commitName, parentCommitName);
			parentCommitName = commitName;

			byte[] value = createFindingsBlacklistCommit(timestamp, blacklistInfos.getCollection(timestamp));
			// Each commit holds exactly one value, under the fixed COMMIT_KEY.
			branchedInsertStore.put(COMMIT_KEY, value);
		}
	}

	private byte[] createFindingsBlacklistCommit(Long timestamp, List<MigrateV42FindingBlacklistInfo> blacklists)
			throws StorageException {
		List<MigrateV42FindingBlacklistEvent> events = new ArrayList<>();

		for (MigrateV42FindingBlacklistInfo info : blacklists) {
			// Every info becomes an added event, keyed by its finding id and attributed to its
			// user; the last argument is passed as null.
			events.add(MigrateV42FindingBlacklistEvent.createAddedEvent(info.getFindingId(), info, info.getUser(),
					null));
		}

		MigrateV42CommitDescriptor commitDescriptor = new MigrateV42CommitDescriptor(EXT_MAIN_BRANCH,
				timestamp);

		MigrateV42FindingBlacklistCommit findingBlacklistCommit = new MigrateV42FindingBlacklistCommit(
				commitDescriptor, events);
		return classNameMigrator.serialize(findingBlacklistCommit);
	}

	/**
	 * Extracts blacklist infos and groups them by commit timestamp, skipping the
	 * last change timestamp key.
	 */
	private ListMap<Long, MigrateV42FindingBlacklistInfo> extractBlacklistInfos(IStore input) throws StorageException {
		ListMap<Long, MigrateV42FindingBlacklistInfo> blackListInfos = new ListMap<>();

		// All keys of the input are loaded before writing starts, so the whole index is held in
		// memory at once.
		for (byte[] key : StorageUtils.listKeys(input)) {
			if (StringUtils.bytesToString(key).equals(HIDDEN_KEY)) {
				continue;
			}

			// Every key other than the hidden one must hold a serialized FindingBlacklistInfo, or
			// this cast throws.
			MigrateV42FindingBlacklistInfo blacklistInfo = (MigrateV42FindingBlacklistInfo) classNameMigrator
					.deserialize(input.get(key));
			// Grouping uses the info's stored timestamp, not its key, so infos that share a
			// timestamp end up in the same commit.
			blackListInfos.add(blacklistInfo.getTimestamp(), blacklistInfo);
		}

		return blackListInfos;
	}


}
