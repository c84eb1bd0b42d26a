package com.melnevo.index.dataflow.taintpropagation.methodindex;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.dependencies.DependencyIndexBase;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Index that maps methodIdentifiers to lists of all the methods called in their method bodies.
 */
@Index(name="(dynamic)", options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class MethodCallIndex extends DependencyIndexBase {

    /**
     * Name of the method call index
     */
    public static final String METHOD_CALL_INDEX_NAME = "method-calls";

    /**
     * Name of the hidden inverse method call index used to bidirectionally resolve the method calls
     */
    public static final String INVERSE_METHOD_CALL_INDEX_NAME = "inverse-method-calls";


    public MethodCallIndex(IStore store) {
        super(store);
    }

    // The result lines up with the input by position; a method with no stored calls gets an empty
    // list instead of null.
    public List<ArrayList<String>> getCalledMethods(List<String> methods) throws StorageException {
        return CollectionUtils.map(getValues(methods), valueListForMethod -> {
            if (valueListForMethod != null) {
                // The values are copied into a new ArrayList, so the caller can change the
                // returned list without touching the list the index returned.
                return new ArrayList<>(valueListForMethod);
            }
            return new ArrayList<>();
        });
    }
}
