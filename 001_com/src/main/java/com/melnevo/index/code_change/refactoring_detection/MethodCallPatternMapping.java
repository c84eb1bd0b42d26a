package com.melnevo.index.code_change.refactoring_detection;

import com.melnevo.index.code_change.MethodMatchRegion;

import org.solmerio.lib.commons.collections.SetMap;

/**
 * Class that holds a list of all method call pattern mappings
 */
public class MethodCallPatternMapping {

    /**
     * Maps method call patterns from old name -> new name
     */
    private final SetMap<String, String> oldToNewPatterns = new SetMap<>();

    /**
     * Maps method call patterns from new name -> old name
     */
    private final SetMap<String, String> newToOldPatterns = new SetMap<>();

    /**
     * Stores a new method call pattern mapping
     */
    public void storeMapping(MethodMatchRegion oldMethod, MethodMatchRegion newMethod) {
        // Both directions are kept, so a lookup succeeds from either side. A pattern may map to
        // several patterns when methods are matched one-to-many.
        oldToNewPatterns.add(oldMethod.getMethodCallPattern(), newMethod.getMethodCallPattern());
        newToOldPatterns.add(newMethod.getMethodCallPattern(), oldMethod.getMethodCallPattern());
    }

    /**
     * Checks if a mapping from old to new method call pattern "oldMethodCall ->
     * newMethodCall" exists either directly via the old or indirectly via the new
     * map. If a direct or indirect map exists this pair is considered "present".
     */
    public boolean containsMethodCallMapping(String oldMethodCall, String newMethodCall) {
        // The "&&" binds tighter than "||", so this is (old maps to new) or (new maps to old).
        // Each containsCollection check comes before getCollection, which guards against a missing
        // key.
        return oldToNewPatterns.containsCollection(oldMethodCall)
                && oldToNewPatterns.getCollection(oldMethodCall).contains(newMethodCall)
                || newToOldPatterns.containsCollection(newMethodCall)
                && newToOldPatterns.getCollection(newMethodCall).contains(oldMethodCall);
    }

}
