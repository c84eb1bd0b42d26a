package com.melnevo.index.migration;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.utils.SerializationMigrationUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A Migrator which can be used to migrate fully qualified class names of
 * serialized files. This class supports registering intermediate migrations to
 * different intermediates names. Further, after the migration this class will
 * migrate those intermediate names to the eventual migrated class names.
 * Further, this class also supports migrating non migrated classes.
 */
public class ClassNameMigrator {

	/**
	 * Class names under this prefix are the in-process names; the assertions around serialization
	 * require them before renaming and forbid them afterwards.
	 */
	private static final String MELNEVO_MIGRATION_PACKAGE_PREFIX = "com.melnevo.index.migration";

    /** Maps from source intermediate class names to their target intermediate class names */
    private final PairList<String, String> intermediateClasses = new PairList<>();
    /** Maps from source class names to their target class names */
    private final PairList<String, String> unmigratedClasses = new PairList<>();
    /** Maps from the un-versioned class names to the classes from this package */
    private final PairList<String, String> migratedClasses = new PairList<>();

	/**
	 * Register an intermediate class for the given fully qualified class name.
	 * The simple name of the <code>intermediateClass</code> must end with the
	 * simple name (without outer class names) of the given class name.
	 */
	public void registerIntermediateClass(String fullyQualifiedClassName, Class<?> intermediateClass) {
        // Strips the package and any outer class, so "a.b.Outer$Inner" yields "Inner".
        String originalSimpleClassName = StringUtils.getLastPart(StringUtils.getLastPart(fullyQualifiedClassName, '.'), '$');
        CCSMAssert.isTrue(intermediateClass.getSimpleName().endsWith(originalSimpleClassName),
			intermediateClass + " does not end with " + originalSimpleClassName);
        // Stored as (serialized name, intermediate name) so the pair can be applied in both
        // directions.
        intermediateClasses.add(fullyQualifiedClassName, intermediateClass.getName());
	}

	/** Register a class which shall be migrated to a newly named class */
	public void registerMigratedClass(String newClassName, Class<?> migratedClass) {
		// Stored as (serialized name, class name), the reverse direction of the unmigrated pairs.
		migratedClasses.add(newClassName, migratedClass.getName());
	}

	/** Register a class which shall not be migrated to a differently named class */
	public void registerUnmigratedClass(String oldClassName, Class<?> unmigratedClass) {
		unmigratedClasses.add(oldClassName, unmigratedClass.getName());
	}

	/**
	 * Renames all intermediate or unmigrated class pairs to their intermediate name
	 */
	public void renameToIntermediateNames(SerializedEntityPool entityPool) {
		// Pairs are applied in registration order, so a chain of renames depends on the order of
		// registration.
		for (Pair<String, String> intermediateClassPair : intermediateClasses) {
			entityPool.renameClass(intermediateClassPair.getFirst(), intermediateClassPair.getSecond());
		}

		// Migrated classes are not renamed here; their serialized names are only produced when
		// writing.
		for (Pair<String, String> unmigratedClassPair : unmigratedClasses) {
			entityPool.renameClass(unmigratedClassPair.getFirst(), unmigratedClassPair.getSecond());
		}
	}

	/**
	 * Serializes the given value into a serialized entity pool, renames the
	 * intermediate and migrated class names back to their serialized names and
	 * then serializes the entity pool again
	 */
	public byte[] serialize(Serializable serializable) throws StorageException {
		try {
			// Serialize with the in-process names first, then rewrite the class names in the
			// parsed pool.
			byte[] serializedValue = SerializationUtils.serializeToByteArray(serializable);
			SerializedEntityPool entityPool = SerializedEntityParser.parse(serializedValue);

			// Before renaming, every non-Java class must come from the migration package; anything
			// else would be written out without a mapping.
			entityPool.assertAllPlainClassNamesMatch(
					className -> (isJavaType(className)
							|| className.startsWith(MELNEVO_MIGRATION_PACKAGE_PREFIX)),
					"Class name not allowed during serialization before rename");

			// Reverses only the intermediate and migrated pairs; unmigrated classes keep their
			// in-process name.
			renameToSerializableNames(entityPool);

			// After renaming, no class name from the migration package may remain in the written
			// bytes.
			entityPool.assertAllPlainClassNamesMatch(
					className -> (isJavaType(className)
							|| !className.startsWith(MELNEVO_MIGRATION_PACKAGE_PREFIX)),
					"Class name not allowed during serialization after rename");

			return SerializedEntitySerializer.serializeToBytes(entityPool.getRootEntities());
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Renames all intermediate and migrated classes back to the class names used
	 * in the serialized data.
	 */
	private void renameToSerializableNames(SerializedEntityPool entityPool) {
		// Reverses the direction used in renameToIntermediateNames: intermediate name back to
		// serialized name.
		for (Pair<String, String> intermediateClassPair : intermediateClasses) {
			entityPool.renameClass(intermediateClassPair.getSecond(), intermediateClassPair.getFirst());
		}

		for (Pair<String, String> migratedClassPair : migratedClasses) {
			entityPool.renameClass(migratedClassPair.getSecond(), migratedClassPair.getFirst());
		}
	}

	/**
	 * Checks whether the class name is a java.* class or a (possibly array)
	 * primitive type code
	 */
	private static boolean isJavaType(String className) {
		// Matches primitive type codes and arrays of them, such as "I" or "[[J"; object arrays
		// like "[Ljava.lang.String;" do not match.
		return className.startsWith("java.")
				|| className.matches("\\[*[A-Z]");
	}

	/**
	 * Reads the given value into a serialized entity pool, eventually renames it to
	 * the names used by the migration and then returns the migrated class
	 */
	public <T extends Serializable> T deserialize(byte[] value) throws StorageException {
		try {
			SerializedEntityPool entityPool = SerializedEntityParser.parse(value);

			// Renaming has to happen before the assertion, because the stored names lie outside
			// the migration package.
			renameToIntermediateNames(entityPool);

			// Fails on any stored class that has no registered mapping into the migration package.
			entityPool.assertAllPlainClassNamesMatch(
					className -> (isJavaType(className)
							|| className.startsWith(MELNEVO_MIGRATION_PACKAGE_PREFIX)),
					"Class name not allowed during deserialization after rename");

			return SerializationMigrationUtils.serializeRootEntities(entityPool);
		} catch (IOException | ClassNotFoundException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Get the fully qualified name of the serialized element corresponding to the
	 * given clazz
	 */
	public String getSerializedClassName(Class<?> clazz) {
		String className = clazz.getName();
		// Intermediate pairs win over migrated pairs when a class is registered in both.
		for (Pair<String, String> intermediateClassPair : intermediateClasses) {
			if (intermediateClassPair.getSecond().equals(className)) {
				return intermediateClassPair.getFirst();
			}
		}
		for (Pair<String, String> migratedClassPair : migratedClasses) {
			if (migratedClassPair.getSecond().equals(className)) {
				return migratedClassPair.getFirst();
			}
		}
		// Unregistered classes, including unmigrated ones, report their own runtime name.
		return className;
	}

}
