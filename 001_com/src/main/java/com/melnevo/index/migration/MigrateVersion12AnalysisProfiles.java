/*
 * Moves stored analysis profiles of storage version 12 onto the current AnalysisProfile type by
 * way of cloned "MigrateV3" classes. migrate first renames each original instance class in the
 * parsed entity pool to its clone, so the stored bytes can be deserialized into the clones.
 * serializeNewValue then writes the clones as version-3 XML, puts the original class names back
 * into that text, reads it as a current AnalysisProfile and serializes the result. Both methods
 * build the same name mapping from CLONED_CLASSES and the two prefixes.
 */
package com.melnevo.index.migration;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;
import com.melnevo.index.configuration.EAnalysisProfileVersion;
import com.melnevo.index.migration.profile_v3_clone.EMigrateV3VersionEnum;
import com.melnevo.index.migration.profile_v3_clone.MigrateV3AnalysisGroup;
import com.melnevo.index.migration.profile_v3_clone.MigrateV3AnalysisProfile;
import com.melnevo.index.migration.profile_v3_clone.MigrateV3ConfigurableObjectBase;
import com.melnevo.index.migration.profile_v3_clone.MigrateV3QualityIndicator;

import java.io.IOException;

import javax.ws.rs.InternalServerErrorException;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Serialized value migrator for migrating analysis profiles of storage system
 * version 12
 */
public class MigrateVersion12AnalysisProfiles extends SerializedValueMigratorBase {

	/**
	 * Each clone's simple name is "MigrateV3" plus the simple name of the class it stands for, and
	 * both rename passes derive the old names from this list.
	 */
	private static final Class<?>[] CLONED_CLASSES = new Class<?>[] {
			MigrateV3AnalysisGroup.class,
			MigrateV3AnalysisProfile.class,
			MigrateV3ConfigurableObjectBase.class,
			MigrateV3QualityIndicator.class
	};

	/**
	 * For example, MigrateV3AnalysisGroup maps to
	 * org.solmerio.engine.index.configuration.instance.AnalysisGroup.
	 */
	private static final String CLONED_CLASSES_PREFIX = MigrateV3AnalysisGroup.class.getPackage().getName()
			+ ".MigrateV3";

	private static final String ORIGINAL_CLASSES_PREFIX = "org.solmerio.engine.index.configuration.instance.";

	/** Constructor */
	public MigrateVersion12AnalysisProfiles() {
		super(true);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V12;
	}

	@Override
	protected void migrate(
			SerializedEntityPool entityPool) {
		for (Class<?> clonedClass : CLONED_CLASSES) {
			String newName = clonedClass.getName();
			// Stripping the clone prefix leaves the bare simple name, e.g.
			// MigrateV3QualityIndicator gives QualityIndicator, which is then appended to the
			// original package.
			String oldName = ORIGINAL_CLASSES_PREFIX
					+ StringUtils.stripPrefix(newName, CLONED_CLASSES_PREFIX);
			renameClass(oldName, clonedClass.getName(), entityPool);
		}
	}

	@Override
	protected byte[] serializeNewValue(
			SerializedEntityPool entityPool) throws StorageException {
		try {
			byte[] serialized = SerializedEntitySerializer.serializeToBytes(entityPool.getRootEntities());
			// Serializing the renamed pool and deserializing it yields the clone object graph; the
			// cast fails if the root object is of any other type.
			MigrateV3AnalysisProfile migrationProfile = (MigrateV3AnalysisProfile) StorageUtils
					.deserialize(serialized);
			String xml = MelnevoVersionContainer.toXml(migrationProfile,
					EMigrateV3VersionEnum.ANALYSIS_PROFILE_VERSION_3);
			for (Class<?> clonedClass : CLONED_CLASSES) {
				String newName = clonedClass.getName();
				String oldName = ORIGINAL_CLASSES_PREFIX
						+ StringUtils.stripPrefix(newName, CLONED_CLASSES_PREFIX);
				// The name is used as a regex: each underscore becomes "_+", so a package such as
				// profile_v3_clone also matches runs like profile__v3__clone in the XML text.
				newName = newName.replaceAll("_", "_+");
				xml = xml.replaceAll(newName, oldName);
			}

			// The XML must name the version enum that the reader expects rather than the cloned
			// enum.
			xml = xml.replaceAll(EMigrateV3VersionEnum.class.getName(),
					"com.melnevo.index.configuration.service.EAnalysisProfileVersion");

			AnalysisProfile analysisProfile = MelnevoVersionContainer.fromXml(xml,
					AnalysisProfile.class, EAnalysisProfileVersion.CURRENT_VERSION, "analysis profile");

			return StorageUtils.serialize(analysisProfile);
		} catch (InternalServerErrorException | IOException e) {
			// REST-layer and IO failures from the conversion are both reported as
			// StorageException.
			throw new StorageException(e);
		}
	}

}
