/*
 * Rewrites a branch-based store entry by entry to storage version 54. Keys of the form
 * partition##path are split. Test-details and testwise-coverage paths are skipped, and
 * test-execution paths are shortened to the -test-/ form. The commit object's file delta gets the
 * same skip and rename rules, so it keeps matching the stored keys. All other values except the
 * partition list have the serialized TestExecution field failureMessage renamed to message.
 */
package com.melnevo.index.migration.v54_test;

import com.melnevo.core.migration.store.BranchBasedStoreBatchMigratorBase;
import com.melnevo.index.migration.ClassNameMigrator;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitAssociatedObjectBase;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitDescriptor;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42ParentedCommitDescriptor;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48ByteArrayWrapper;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48ExternalAnalysisCommitInfo;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48KeyDelta;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48StorageKey;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This Migration performs the following steps:
 * <ul>
 * <li>Rewrite UniformPaths for test executions and test details. For <strong>test executions</strong> the old uniform
 * path is migrated like this:
 * 		 <pre>{@code
 * 	-test-executions-/tests/AcceptanceTests/SevereTests/DupInProd/TestMany3_min_2_minr_3[TestMany3 min=2 minr=3]
 * 	--
 * 	-test-/AcceptanceTests/SevereTests/DupInProd/TestMany3_min_2_minr_3[TestMany3 min=2 minr=3]
 * 		 }</pre>
 * As you can see we just need to drop the {@code executions-} in the key and replace {@code /tests/} by {@code /}.
 * Entries for test details ({@code -test-details-}) and testwise coverage ({@code -tc-test-}) are skipped, and their
 * keys are dropped from the commit's file delta.</li>
 * <li>We also rename the TestExecution#failureMessage field to message.</li>
 * </ul>
 */
public class MigrateVersion54ExternalAnalysisTestUniformPaths extends BranchBasedStoreBatchMigratorBase {

	/**
	 * Passed to String.split, so it is read as a regular expression, which here matches two
	 * literal hash signs.
	 */
	private static final String PARTITION_SEPARATOR = "##";
	/**
	 * Neither of these exact keys contains the separator, so splitKey returns null for both and
	 * their names are kept.
	 */
	private static final String COMMIT_KEY = "#-#commit#-#";
	private static final String PARTITION_LIST_KEY = "#-#partition-list#-#";

	/**
	 * Test-execution paths lose this prefix and then the /tests/ segment, and the rest is prefixed
	 * with TEST_PREFIX.
	 */
	private static final String TEST_EXECUTIONS_PREFIX = "-test-executions-";
	private static final String TESTS_PATH_PREFIX = "/tests/";
	/**
	 * Paths with either of these prefixes are dropped: shouldSkipEntry skips their entries and
	 * migrateCommitInfo removes them from the file delta.
	 */
	private static final String TESTWISE_COVERAGE_PREFIX = "-tc-test-";
	private static final String TEST_DETAILS_PREFIX = "-test-details-";

	private static final String TEST_PREFIX = "-test-";

	/**
	 * Used only for the value under COMMIT_KEY, with the class registrations made in the
	 * constructor.
	 */
	private final ClassNameMigrator classNameMigrator = new ClassNameMigrator();

    public MigrateVersion54ExternalAnalysisTestUniformPaths() {
		super(EStorageSystemVersion.STORAGE_SYSTEM_V54, true);

        // Each stored class name found inside the commit object is tied to a local class, so
        // deserialize can rebuild a V48ExternalAnalysisCommitInfo with its commit descriptors, key
        // delta and storage keys.
        classNameMigrator.registerIntermediateClass("com.melnevo.index.external.ExternalAnalysisCommitInfo",
				V48ExternalAnalysisCommitInfo.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.CommitDescriptor",
				MigrateV42CommitDescriptor.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.ParentedCommitDescriptor",
				MigrateV42ParentedCommitDescriptor.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.CommitAssociatedObjectBase",
				MigrateV42CommitAssociatedObjectBase.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.core.KeyDelta", V48KeyDelta.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.persistence.store.util.StorageKey", V48StorageKey.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.lib.commons.collections.ByteArrayWrapper", V48ByteArrayWrapper.class);
    }

	@Override
	protected boolean shouldSkipEntry(byte[] originalKey) {
		PartitionAndPath partitionAndPath = splitKey(originalKey);
		if (partitionAndPath == null) {
			// Keys like the commit and partition-list objects can't be split
			return false;
		}

		// A path starting with -tc-test- or -test-details- makes this true, so the entry is
		// skipped.
		return !shouldMigrateUniformPath(partitionAndPath.getUniformPath());
	}

	/**
	 * Shared by shouldSkipEntry and migrateCommitInfo so that store keys and the commit's delta
	 * drop the same paths.
	 */
	private static boolean shouldMigrateUniformPath(String uniformPath) {
		return !uniformPath.startsWith(TESTWISE_COVERAGE_PREFIX) &&
				!uniformPath.startsWith(TEST_DETAILS_PREFIX);
	}

	@Override
	protected byte[] migrateKey(byte[] originalKey) {
		PartitionAndPath partitionAndPath = splitKey(originalKey);
		if (partitionAndPath == null) {
			// Keys like the commit and partition-list objects can't be split
			return originalKey;
		}

		String migratedUniformPath = migrateUniformPath(partitionAndPath.getUniformPath());
		if (migratedUniformPath == null) {
			return null;
		}
        // Only the path part changes and the partition is put back in front, e.g.
        // p##-test-executions-/tests/A becomes p##-test-/A.
        String newKey = partitionAndPath.getPartition() + PARTITION_SEPARATOR + migratedUniformPath;
		return StringUtils.stringToBytes(newKey);
	}

	/**
	 * Example: -test-executions-/tests/A/B becomes /tests/A/B, then A/B, then /A/B, and finally
	 * -test-/A/B. Paths without TEST_EXECUTIONS_PREFIX are returned as they are.
	 */
	private static String migrateUniformPath(String uniformPath) {
		if (uniformPath.startsWith(TEST_EXECUTIONS_PREFIX)) {
			uniformPath = StringUtils.stripPrefix(uniformPath, TEST_EXECUTIONS_PREFIX);
			uniformPath = '/' + StringUtils.stripPrefix(uniformPath, TESTS_PATH_PREFIX);
			return TEST_PREFIX + uniformPath;
		}
		return uniformPath;
	}

	@Override
	public byte[] migrateValue(byte[] originalKey, byte[] value) throws StorageException {
		String key = StringUtils.bytesToString(originalKey);

		try {
			if (COMMIT_KEY.equals(key)) {
				V48ExternalAnalysisCommitInfo oldCommitInfo =
                        (V48ExternalAnalysisCommitInfo) classNameMigrator.deserialize(value);
				return classNameMigrator.serialize(migrateCommitInfo(oldCommitInfo));
			} else if (PARTITION_LIST_KEY.equals(key)) {
				// The partition list is kept unchanged
				return value;
            } else {
                // Other values are edited at the level of serialized class descriptions, not
                // objects. Renaming the field once on the TestExecution class description covers
                // every instance in the pool, and the root entities are then written back.
                SerializedEntityPool entityPool = SerializedEntityParser.parse(value);
                SerializedClass testExecutionClass = entityPool.findClass("org.solmerio.engine.index.shared.tests.TestExecution");

                // A value with no TestExecution class is returned byte for byte.
                if (testExecutionClass == null) {
                    return value;
                }
				testExecutionClass.getField("failureMessage").setName("message");

				return SerializedEntitySerializer.serializeToBytes(entityPool.getRootEntities());
			}
		} catch (IOException e) {
			// Parse and serialization failures surface as the StorageException that migrateValue
			// declares.
			throw new StorageException(e);
		}
	}

	/**
	 * Removes skipped paths from both the added-or-changed and the deleted list, and passes the
	 * rest through migrateUniformPath. The path filters can be applied directly because the delta
	 * keys are plain uniform paths with no partition. The given object is changed in place and
	 * returned.
	 */
	private static V48ExternalAnalysisCommitInfo migrateCommitInfo(V48ExternalAnalysisCommitInfo externalAnalysisCommitInfo) {
		V48KeyDelta originalFileDelta = externalAnalysisCommitInfo.fileDelta;
		List<V48StorageKey> addedOrChanged = originalFileDelta.getAddedOrChangedKeysAsStrings().stream()
				.filter(MigrateVersion54ExternalAnalysisTestUniformPaths::shouldMigrateUniformPath)
				.map(MigrateVersion54ExternalAnalysisTestUniformPaths::migrateUniformPath)
				.map(V48StorageKey::new)
				.collect(Collectors.toList());
		List<V48StorageKey> deleted = originalFileDelta.getDeletedKeysAsStrings().stream()
				.filter(MigrateVersion54ExternalAnalysisTestUniformPaths::shouldMigrateUniformPath)
				.map(MigrateVersion54ExternalAnalysisTestUniformPaths::migrateUniformPath)
				.map(V48StorageKey::new)
				.collect(Collectors.toList());
		externalAnalysisCommitInfo.fileDelta = new V48KeyDelta(addedOrChanged, deleted);
		return externalAnalysisCommitInfo;
	}

	private static PartitionAndPath splitKey(byte[] originalKey) {
		String key = StringUtils.bytesToString(originalKey);
		// Exactly two parts are needed, so this returns null for keys with no separator or more
		// than one, and for keys ending in it, since split drops the trailing empty part.
		String[] components = key.split(PARTITION_SEPARATOR);
		if (components.length != 2) {
			return null;
		}
		return new PartitionAndPath(components[0], components[1]);
	}
}
