package com.melnevo.index.dataflow.taintpropagation.methodindex;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index from files to contained methods and from methods to files.
 */
@Index(
        name = MethodIndex.INDEX_NAME,
        options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED }
)
public class MethodIndex extends IndexBase implements IProjectIndex {

    /**
     * Character appearing between the container name and the method name in a fully qualified
     * method identifier.
     */
    private static final char TYPE_METHOD_SEPARATOR = '.';

    /** Name of this index */
    public static final String INDEX_NAME = "methods";

    /** Prefix for keys of the map file -> containing methods (deserializeStringList). */
    private static final String FILE_PREFIX = "file:";

    /** Prefix for keys of the map method -> containing file. */
    private static final String METHOD_PREFIX = "method:";

    /** Constructor. */
    public MethodIndex(IStore store) {
        super(store);
    }

    /**
     * Sets the method containment for the given files.
     *
     * @param uniformPathToMethod
     *            maps uniform path to all methods contained in that file
     */
    public void setValues(PairList<String, Collection<String>> uniformPathToMethod) throws StorageException {
        // Paths that are present with an empty method collection still get their old method keys
        // removed, and their file key is rewritten as an empty list.
        List<String> uniformPaths = uniformPathToMethod.extractFirstList();

        /**
         * Delete old inverse mappings.
         */
        removeInverseMappings(uniformPaths);

        /**
         * Insert new mappings.
         */
        PairList<String, byte[]> keysValues = new PairList<>();
        for (int i = 0; i < uniformPathToMethod.size(); i++) {
            // Prefix class names with the uniform path to allow unique identification of classes with
            // the same name
            Collection<String> methodIdentifiers = new ArrayList<>(uniformPathToMethod.getSecond(i).size());
            for (String classAndMethodName : uniformPathToMethod.getSecond(i)) {
                // The stored identifiers carry the uniform path, so two files that declare a class
                // of the same name still give distinct method keys.
                methodIdentifiers.add(TaintAnalysisUtils.buildMethodIdentifier(uniformPathToMethod.getFirst(i),
                        classAndMethodName));
            }
            keysValues.add(makeFileKey(uniformPathToMethod.getFirst(i)),
                    StorageUtils.serialize(new ArrayList<>(methodIdentifiers)));
            for (String method : methodIdentifiers) {
                keysValues.add(makeMethodKey(method), StringUtils.stringToBytes(uniformPathToMethod.getFirst(i)));
            }
        }
        // Both key families go into one store batch: "file:" keys map to serialized lists and
        // "method:" keys map to plain path strings.
        store.putWithStrings(keysValues);
    }

    /** Removes all inverse mappings. */
    private void removeInverseMappings(Collection<String> uniformPaths) throws StorageException {
        Set<String> oldMethods = new HashSet<>();
        // The old method list is read from the file keys before they are overwritten, since it is
        // the only record of which method keys to delete.
        List<byte[]> oldMethodLists = store.getWithStrings(makeFileKeys(uniformPaths));
        for (byte[] value : oldMethodLists) {
            // value can be null for paths without methods
            if (value != null) {
                oldMethods.addAll(StorageUtils.deserializeStringList(value));
            }
        }
        store.removeWithStrings(makeMethodKeys(oldMethods));
    }

    /** Removes the methods from the given files. */
    public void removeFiles(Collection<String> uniformPaths) throws StorageException {
        removeInverseMappings(uniformPaths);
        // The file keys are removed after the inverse mappings, because removeInverseMappings
        // needs to read them.
        store.removeWithStrings(makeFileKeys(uniformPaths));
    }

    /**
     * Returns the methods contained in the given file.
     */
    public List<String> getMethodsForFile(String uniformPath) throws StorageException {
        return StorageUtils.deserializeStringList(store.getWithString(makeFileKey(uniformPath)));
    }

    /**
     * Returns the files containing the given methods, or {@code null} if the file does not exist for a given method.
     */
    public List<String> getFilesForMethods(List<String> methods) throws StorageException {
        List<byte[]> values = store.getWithStrings(makeMethodKeys(methods));
        List<String> result = new ArrayList<>();
        for (byte[] value : values) {
            // A missing key gives a null value; callers depend on this producing a null entry at
            // the same position.
            result.add(StringUtils.bytesToString(value));
        }
        return result;
    }

    /** Converts given file names to keys. */
    private static List<String> makeFileKeys(Collection<String> uniformPaths) {
        return IndexUtils.prefixAll(uniformPaths, FILE_PREFIX);
    }

    /** Converts given file name to keys. */
    private static String makeFileKey(String uniformPath) {
        return FILE_PREFIX + uniformPath;
    }

    /** Converts given method names to keys. */
    private static List<String> makeMethodKeys(Collection<String> methods) {
        return IndexUtils.prefixAll(methods, METHOD_PREFIX);
    }

    /** Converts given method name to key. */
    private static String makeMethodKey(String method) {
        return METHOD_PREFIX + method;
    }

    /** Returns only the method keys from the given delta. */
    public static List<String> getMethodKeysFromDelta(List<String> deltaKeys) {
        List<String> result = new ArrayList<>();
        for (String deltaKey : deltaKeys) {
            // Deltas cover both key families, and only the "method:" keys are passed on, without
            // their prefix.
            if (deltaKey.startsWith(METHOD_PREFIX)) {
                result.add(StringUtils.stripPrefix(deltaKey, METHOD_PREFIX));
            }
        }
        return result;
    }

    /** Returns all methods in this index. */
    public List<String> getAllMethods() throws StorageException {
        /*
         * We synchronize access to result because the scan callback may be invoked from multiple threads
         */
        final List<String> result = new ArrayList<>();
        store.scan(METHOD_PREFIX, new IKeyValueCallback() {
            @Override
            public void callback(byte[] key, byte[] value) {
                // The callback may run on several threads, and ArrayList is not thread-safe.
                synchronized (result) {
                    result.add(StringUtils.stripPrefix(StringUtils.bytesToString(key), METHOD_PREFIX));
                }
            }
        });
        return result;
    }

    /** Extracts the method name from a method signature by cutting off the container part. */
    public static String getMethodName(String methodSignature) {
        // Example: "CL_A.RUN" gives "RUN". A signature without '.' is returned whole.
        return StringUtils.getLastPart(methodSignature, TYPE_METHOD_SEPARATOR);
    }
}
