/*
 * Stores one ImpactReason per test in a key-value store, with the partition and the test's uniform
 * path combined by makeKey into a single key. Writes serialize every reason and send them to the
 * store in one batch. Reads scan the whole store and deserialize each value, skipping the fixed
 * partition-list key. Keys are turned back into PartitionAndTest by splitting at the first
 * separator. Tests can be removed either by PartitionAndTest or by prebuilt key strings.
 */
package com.melnevo.index.testimpact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index that stores impact information for tests. Storage format:
 * 
 * 
 * Keys: partition and uniform path of test
 * 
 * Values: {@link ImpactReason}
 */
@Index(name = ImpactedTestsIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class ImpactedTestsIndex extends PartitionIndexBase implements IProjectIndex {

    /** The name of this index. */
    public static final String INDEX_NAME = "impacted-tests";

    /**
     * Constructor.
     */
    public ImpactedTestsIndex(IStore store) {
        super(store);
    }

    /**
     * Inserts new impacted tests to the index. If the impact information for a test was already available, it will be
     * replaced.
     */
    void insertOrReplaceImpactedTests(Map<PartitionAndTest, ImpactReason> impactedTests) throws StorageException {
        // Collecting all entries first lets the store receive them in a single putWithStrings call
        // instead of one write per test.
        PairList<String, byte[]> entries = new PairList<>();
        for (Map.Entry<PartitionAndTest, ImpactReason> impactedTestEntry : impactedTests.entrySet()) {
            PartitionAndTest test = impactedTestEntry.getKey();
            entries.add(makeKey(test.getPartition(), test.getUniformPath()),
                    StorageUtils.serialize(impactedTestEntry.getValue()));
        }
        store.putWithStrings(entries);
    }

    /**
     * Retrieves the entire content of this index.
     */
    public Map<PartitionAndTest, ImpactReason> getAllImpactedTests() throws StorageException {
        Map<PartitionAndTest, ImpactReason> result = new HashMap<>();
        // The empty prefix matches every key, so the scan visits the whole index. The callback is
        // synchronized because it writes into the plain HashMap result.
        store.scan("", new ExceptionHandlingKeyValueCallbackBase() {
            @Override
            public synchronized void callbackWithException(byte[] key, byte[] value) throws StorageException {
                String keyString = StringUtils.bytesToString(key);
                // This reserved key has no partition/test separator, so converting it would fail
                // the assertion in convertKeyToPartitionAndTest.
                if (keyString.equals("#-#partition-list#-#")) {
                    return;
                }
                result.put(convertKeyToPartitionAndTest(keyString),
                        StorageUtils.deserialize(value));
            }
        });

        return result;
    }

    /**
     * Removes the given tests from the index
     */
    void removeTests(Collection<PartitionAndTest> tests) throws StorageException {
        List<String> keysToRemove = new ArrayList<>();

        for (PartitionAndTest test : tests) {
            // Keys must be built exactly as in insertOrReplaceImpactedTests, or the removal will
            // not match any stored entry.
            keysToRemove.add(makeKey(test.getPartition(), test.getUniformPath()));
        }

        store.removeWithStrings(keysToRemove);
    }

    /**
     * Removes the tests from the index by key. 
     */
    public void removeTestsByKey(List<String> testKeys) throws StorageException {
        // Keys are passed on unchanged, so callers must already supply them in the makeKey format.
        store.removeWithStrings(testKeys);
    }

    private static PartitionAndTest convertKeyToPartitionAndTest(String key) {
        // A limit of 2 splits only at the first separator, so separators inside the uniform path
        // stay in the test part. A key with no separator yields one part and fails the assertion.
        String[] parts = KEY_SEPARATOR_PATTERN.split(key, 2);
        CCSMAssert.isTrue(parts.length == 2, "Invalid key given " + key);
        return new PartitionAndTest(parts[0], parts[1]);
    }

    static List<PartitionAndTest> convertKeysToPartitionAndTests(List<String> keys) {
        List<PartitionAndTest> partitionAndTests = new ArrayList<>(keys.size());
        for (String key : keys) {
            // The reserved key is dropped here so that a raw key list can be converted without
            // tripping the assertion.
            if (!key.equals("#-#partition-list#-#")) {
                partitionAndTests.add(convertKeyToPartitionAndTest(key));
            }
        }
        return partitionAndTests;
    }
}
