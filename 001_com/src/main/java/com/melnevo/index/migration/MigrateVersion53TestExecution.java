/*
 * Renames the durationMillis field to durationSeconds in serialized test execution values, using
 * the branch-based batch migrator base. Values under the two bookkeeping keys, and values whose
 * pool has no test execution class, are returned as they are. All other values are parsed, have
 * the field renamed in the class description, and are serialized again from their root entities.
 */
package com.melnevo.index.migration;

import com.melnevo.core.migration.store.BranchBasedStoreBatchMigratorBase;

import java.io.IOException;
import java.util.Set;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedField;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * {@link org.solmerio.engine.index.shared.tests.TestExecution}
 */
public class MigrateVersion53TestExecution extends BranchBasedStoreBatchMigratorBase {

	/**
	 * Keys whose values are not serialized entity pools; they are returned before any parsing is
	 * tried.
	 */
	private static final Set<String> HIDDEN_KEYS = CollectionUtils.asHashSet("#-#partition-list#-#", "#-#commit#-#");

	public MigrateVersion53TestExecution() {
		super(EStorageSystemVersion.STORAGE_SYSTEM_V53, true);
	}

	/**
	 * Returns either the original value array or a fresh serialization; parse and serialization
	 * errors are turned into StorageException.
	 */
	@Override
	protected byte[] migrateValue(byte[] key, byte[] value) throws StorageException {
		String keyAsString = StringUtils.bytesToString(key);
		if (HIDDEN_KEYS.contains(keyAsString)) {
			return value;
		}

		try {
			SerializedEntityPool pool = SerializedEntityParser.parse(value);
			SerializedClass testExecutionClass = pool
					.findClass("org.solmerio.engine.index.shared.tests.TestExecution");

			// A null class means nothing in this value uses the test execution type, so the bytes
			// are kept exactly as they are.
			if (testExecutionClass == null) {
				// documents don't have such a class
				return value;
			}

			SerializedField durationMillisField = testExecutionClass.getField("durationMillis");

			// Only the field's name in the class description changes. The stored numbers are
			// written back exactly as they were.
			durationMillisField.setName("durationSeconds");

			// The root entities are serialized again, so the renamed field name appears in the
			// returned bytes.
			return SerializedEntitySerializer.serializeToBytes(pool.getRootEntities());
		} catch (IOException e) {
			throw new StorageException("Failed to migrate entry", e);
		}
	}

}
