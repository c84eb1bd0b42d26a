package com.melnevo.index.migration;

import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitDescriptor;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IPointwiseStorageMigrator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Migrates the .NET analysis version index by replacing each stored timestamp
 * with a commit descriptor on the default branch for external uploads.
 */
public class MigrateVersion42DotNetVersionIndex implements IPointwiseStorageMigrator {

	/** Branch name used for the migrated commit descriptors. */
	private static final String DEFAULT_BRANCH_NAME_FOR_EXTERNAL_UPLOADS = "##ext-main-branch##";

	/**
	 * Serializes the commit descriptor clone under the class name that stored data expects.
	 */
	private final ClassNameMigrator classNameMigrator = new ClassNameMigrator();

	/** Constructor */
	public MigrateVersion42DotNetVersionIndex() {
		// maps the serialized commit descriptor class to its migration clone
		classNameMigrator.registerMigratedClass("org.solmerio.engine.index.shared.CommitDescriptor",
				MigrateV42CommitDescriptor.class);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V42;
	}

	@Override
	public Pair<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		// Each stored value is an LZ4-compressed long timestamp.
		long oldValue = ByteArrayUtils.byteArrayToLong(LZ4Utils.decompress(value));
		MigrateV42CommitDescriptor newValue = new MigrateV42CommitDescriptor(DEFAULT_BRANCH_NAME_FOR_EXTERNAL_UPLOADS,
				oldValue);
		// Keys stay unchanged; only the value is replaced with the compressed commit descriptor.
		return new Pair<>(key, LZ4Utils.compress(classNameMigrator.serialize(newValue)));
	}
}
