/*
 * Rewrites the keys of configuration entries one key-value pair at a time and leaves every value
 * unchanged. Everything before the first ":" in a key is replaced by "<p>", so "proj1:option"
 * becomes "<p>:option". Keys without a ":" are returned as they are.
 */
package com.melnevo.index.migration;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IPointwiseStorageMigrator;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Migrate configuration database keys to match changes in {@link
 * org.solmerio.engine.index.shared.configuration.DatabaseConfigurationStore}.
 *
 * @see org.solmerio.engine.index.shared.configuration.DatabaseConfigurationStore
 */
public class MigrateVersion49ProjectOptions implements IPointwiseStorageMigrator {

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V49;
	}

	@Override
	public Pair<byte[], byte[]> migrate(byte[] key, byte[] value) {
		String keyAsString = StringUtils.bytesToString(key);
		int separatorIndex = keyAsString.indexOf(":");
		if (separatorIndex != -1) {
			// substring starts at the colon, so the colon is kept in the new key. Any later colons
			// stay untouched, because indexOf finds only the first one.
			return new Pair<>(StringUtils.stringToBytes("<p>" + keyAsString.substring(separatorIndex)), value);
		} else {
			return new Pair<>(key, value);
		}
	}

}
