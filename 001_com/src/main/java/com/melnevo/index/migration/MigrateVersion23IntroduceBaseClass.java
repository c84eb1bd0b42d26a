package com.melnevo.index.migration;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;
import com.melnevo.index.configuration.service.EMetricThresholdConfigurationVersion;
import com.melnevo.index.migration.threshold.EMigrateV23VersionEnum;
import com.melnevo.index.migration.threshold.MigrateV23ConfigurableObjectBase;
import com.melnevo.index.migration.threshold.MigrateV23MetricThreshold;
import com.melnevo.index.migration.threshold.MigrateV23MetricThresholdConfiguration;
import com.melnevo.index.migration.threshold.MigrateV23MetricThresholdGroup;
import com.melnevo.index.migration.threshold.MigrateV23NamedConfigurableObjectBase;

import java.io.IOException;

import javax.ws.rs.InternalServerErrorException;

import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Introduces base class {@link ConfigurableObjectBase} of configuration classes
 * {@link MetricThresholdConfiguration}, {@link MetricThresholdGroup} and
 * {@link MetricThreshold}.
 */
public class MigrateVersion23IntroduceBaseClass extends SerializedValueMigratorBase {
	/**
	 * The package containing all original (i.e. using the original names) classes.
	 */
	private static final String ORIGINAL_CLASS_PACKAGE = "org.solmerio.engine.index.configuration.instance";

	/** Key of the last change timestamp, which is skipped by the migration. */
	private static final String HIDDEN_LAST_CHANGE_TIMESTAMP_KEY = "last-change-timestamp-key";

	/**
	 * The cloned classes used during migration. Each one is named after its
	 * original class in {@link #ORIGINAL_CLASS_PACKAGE}, prefixed with
	 * "MigrateV23".
	 */
	private static final Class<?>[] CLONED_CLASSES = {
			MigrateV23ConfigurableObjectBase.class, MigrateV23NamedConfigurableObjectBase.class,
			MigrateV23MetricThresholdConfiguration.class, MigrateV23MetricThresholdGroup.class,
			MigrateV23MetricThreshold.class, };

	/**
	 * Constructor.
	 */
	public MigrateVersion23IntroduceBaseClass() {
		// Passes true to the base migrator; its meaning is defined by SerializedValueMigratorBase.
		super(true);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V23;
	}

	/**
	 * Renames the original classes in the entity pool to their cloned
	 * counterparts.
	 */
	@Override
	protected void migrate(SerializedEntityPool entityPool) {
		// Every cloned class must be renamed, including the two base classes, so that
		// deserialization resolves each stored entity to a clone.
		for (Class<?> clonedClass : CLONED_CLASSES) {
			String clonedClassName = clonedClass.getName();
			String originalClassName = getOriginalClassName(clonedClass);
			renameClass(originalClassName, clonedClassName, entityPool);
		}
	}

	/** Takes 'MigrateV23Foobar' and returns the 'ORIGINAL_CLASS_PACKAGE'.Foobar */
	private static String getOriginalClassName(Class<?> clonedClass) {
		// For example, MigrateV23MetricThreshold maps to
		// org.solmerio.engine.index.configuration.instance.MetricThreshold. Only the first
		// "MigrateV23" is stripped, so clones must carry the prefix exactly once.
		return ORIGINAL_CLASS_PACKAGE + '.' + clonedClass.getSimpleName().replaceFirst("MigrateV23", "");
	}

	/**
	 * Deserializes the migrated entities as cloned classes, converts them to XML,
	 * renames the cloned classes back to their original names, reads the result as
	 * {@link MetricThresholdConfiguration} and serializes it.
	 */
	@Override
	protected byte[] serializeNewValue(SerializedEntityPool entityPool) throws StorageException {
		try {
			// The pool is written back to bytes so the standard deserializer can build clone
			// objects from it; the root must be a MigrateV23MetricThresholdConfiguration or the
			// cast fails.
			byte[] serialized = SerializedEntitySerializer.serializeToBytes(entityPool.getRootEntities());
			MigrateV23MetricThresholdConfiguration migrationThresholdConfiguration = (MigrateV23MetricThresholdConfiguration) StorageUtils
					.deserialize(serialized);

			// temporary conversion to string to allow renames of class elements
			String xml = MelnevoVersionContainer.toXml(migrationThresholdConfiguration,
					EMigrateV23VersionEnum.VERSION_1_0_0);
			// Element tags are renamed from clone names back to the original names. The class
			// names are used as regular expressions, so their dots match any character.
			for (Class<?> clonedClass : CLONED_CLASSES) {
				String clonedClassName = clonedClass.getName();
				String newClassName = getOriginalClassName(clonedClass);
				xml = xml.replaceAll("<" + clonedClassName + ">", "<" + newClassName + ">");
				xml = xml.replaceAll("</" + clonedClassName + ">", "</" + newClassName + ">");
			}

			// The configuration class also appears as a quoted attribute value, which the tag
			// renames above do not cover.
			xml = xml.replaceAll('"' + MigrateV23MetricThresholdConfiguration.class.getName() + '"',
					'"' + getOriginalClassName(MigrateV23MetricThresholdConfiguration.class) + '"');
			// The version enum name must be swapped too, or fromXml would meet an unknown version
			// type.
			xml = xml.replaceAll(EMigrateV23VersionEnum.class.getName(),
					EMetricThresholdConfigurationVersion.class.getName());

			// Reading the XML with the current version lets the container apply any newer XML
			// migrations before the real class is serialized.
			MetricThresholdConfiguration metricThresholdConfiguration = MelnevoVersionContainer.fromXml(xml,
					MetricThresholdConfiguration.class, EMetricThresholdConfigurationVersion.CURRENT_VERSION,
					"metric threshold configuration");
			return StorageUtils.serialize(metricThresholdConfiguration);
		} catch (InternalServerErrorException | IOException e) {
			throw new StorageException(e);
		}
	}

	/** Returns whether the key is the last change timestamp key. */
	@Override
	protected boolean isHiddenKey(byte[] key) {
		// This key holds a timestamp, not a serialized configuration, so it must bypass the
		// migration.
		return HIDDEN_LAST_CHANGE_TIMESTAMP_KEY.equals(StringUtils.bytesToString(key));
	}
}
