/*
 * Removes the minutesRecorded field from serialized service load entries, with the parsing and
 * serialization left to SerializedValueMigratorBase. The class is named in binary form, with "$"
 * marking the nested class.
 */
package com.melnevo.index.migration;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.utils.SerializationMigrationUtils;

/**
 * Deletes the field minutesRecorded from
 * {@link org.solmerio.engine.service.handler.ServiceLoadIndex.ServiceLoadEntry}.
 */
public class MigrateVersion55ServiceLoadEntry extends SerializedValueMigratorBase {
	public MigrateVersion55ServiceLoadEntry() {
		super(false);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V55;
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws IOException {
		// The class name uses "$" because it is a nested class, which is how the class is named in
		// serialized data.
		SerializationMigrationUtils.deleteField(entityPool, "org.solmerio.engine.service.handler.ServiceLoadIndex$ServiceLoadEntry",
				"minutesRecorded");
	}
}
