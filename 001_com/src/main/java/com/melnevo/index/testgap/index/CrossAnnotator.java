package com.melnevo.index.testgap.index;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.MethodInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Provides cross annotation lookups for test-gap assessment.
 */
public class CrossAnnotator {

    private final List<ExecutedMethodIndex> executionIndexes;
    private final SchemaAwareStorageSystem projectStorageSystem;

    /**
     * Decides whether a predecessor should be included in the cross annotations of the assessed method.
     */
    private final BiPredicate<MethodInfo, MethodInfo> shouldBeConsideredForCrossAnnotationPredicate;

    /**
     * Instances are obtained only through the two factory methods, which fix the predicate.
     */
    private CrossAnnotator(List<ExecutedMethodIndex> executionIndexes,
                           SchemaAwareStorageSystem projectStorageSystem,
                           BiPredicate<MethodInfo, MethodInfo> shouldBeConsideredForCrossAnnotationPredicate) {
        this.executionIndexes = executionIndexes;
        this.projectStorageSystem = projectStorageSystem;
        this.shouldBeConsideredForCrossAnnotationPredicate = shouldBeConsideredForCrossAnnotationPredicate;
    }

    /**
     * Returns whether the given method is executed in any of the <code>executionIndexes</code>. In case the method is
     * patched and hence has different cross annotation keys the predecessor tree has to be traversed and each of the
     * methods in it checked for execution.
     */
    public boolean isExecutedByCrossAnnotation(AssociatedMethodInfo methodInfo) throws StorageException {
        // Without execution indexes, the predecessor walk is skipped entirely.
        if (executionIndexes.isEmpty()) {
            return false;
        }

        AssociatedMethodInfo methodInfoForCrossAnnotation =
                createMethodInfoForCrossAnnotation(projectStorageSystem, methodInfo);
        return isExecuted(executionIndexes, methodInfoForCrossAnnotation);
    }

    /**
     * Get those {@link ExecutedMethodIndex} which have the method executed if some patching is necessary.
     */
    public List<ExecutedMethodIndex> getCrossAnnotationExecutedIndexesFor(AssociatedMethodInfo methodInfo)
            throws StorageException {
        List<ExecutedMethodIndex> results = new ArrayList<>();
        if (executionIndexes.isEmpty()) {
            return results;
        }

        AssociatedMethodInfo methodInfoForCrossAnnotation =
                createMethodInfoForCrossAnnotation(projectStorageSystem, methodInfo);
        for (ExecutedMethodIndex index : executionIndexes) {
            if (index.isMethodExecuted(methodInfoForCrossAnnotation)) {
                results.add(index);
            }
        }
        return results;
    }

    /**
     * Creates a clone of the given {@link AssociatedMethodInfo} where the appropriate cross annotation keys (which in
     * fact is a list of methods...) are set. The method itself and its predecessors are added along with their cross
     * annotations as long as the {@link #shouldBeConsideredForCrossAnnotationPredicate} accepts them.
     */
    private AssociatedMethodInfo createMethodInfoForCrossAnnotation(SchemaAwareStorageSystem projectStorageSystem,
                                                                    AssociatedMethodInfo methodInfo)
            throws StorageException {
        // A set, so that keys reached through several predecessor paths are counted only once.
        Set<String> crossAnnotationKeys = new HashSet<>();

        // The assessed method is passed as its own first ancestor, so it is subject to the
        // predicate as well; the non-issue predicate always accepts it, because its timestamp
        // equals itself.
        recursivelyAddRelevantCrossAnnotationsFromPredecessors(crossAnnotationKeys, methodInfo, methodInfo,
                projectStorageSystem);

        return methodInfo.cloneWithCrossAnnotationKeys(crossAnnotationKeys);
    }

    private static boolean isExecuted(List<ExecutedMethodIndex> executionIndexes, AssociatedMethodInfo methodInfo) throws StorageException {
        for (ExecutedMethodIndex index : executionIndexes) {
            if (index.isMethodExecuted(methodInfo)) {
                return true;
            }
        }
        return false;
    }

    /**
     * <p>Adds the method entry key of <code>ancestor</code> and its cross-annotation keys to
     * <code>crossAnnotationKeys</code> and then recurses into all predecessors of <code>ancestor</code>.</p>
     * <p>If <code>ancestor</code> is <code>null</code> or not accepted by the
     * {@link #shouldBeConsideredForCrossAnnotationPredicate} for <code>assessedMethod</code>, nothing is added to
     * <code>crossAnnotationKeys</code> and the method exits.</p>
     */
    private void recursivelyAddRelevantCrossAnnotationsFromPredecessors(Set<String> crossAnnotationKeys,
                                                                        AssociatedMethodInfo assessedMethod,
                                                                        AssociatedMethodInfo ancestor,
                                                                        SchemaAwareStorageSystem projectStorage)
            throws StorageException {
        // The recursion stops at a rejected ancestor, so none of its predecessors are visited
        // either, even ones the predicate would accept. Visited nodes are not tracked, so
        // termination depends on the predecessor graph being acyclic.
        if (ancestor == null || !shouldBeConsideredForCrossAnnotationPredicate.test(assessedMethod, ancestor)) {
            return;
        }

        crossAnnotationKeys.add(ExecutedMethodIndex.makeMethodEntryKey(ancestor.getUniformPath(), ancestor));
        crossAnnotationKeys.addAll(ancestor.getCrossAnnotationKeys());
        // Predecessors are looked up from project storage on every visit.
        List<AssociatedMethodInfo> predecessors = ancestor.calculatePredecessors(projectStorage);
        for (AssociatedMethodInfo predecessor : predecessors) {
            recursivelyAddRelevantCrossAnnotationsFromPredecessors(crossAnnotationKeys, assessedMethod,
                    predecessor, projectStorage);
        }

    }

    /**
     * Creates a {@link CrossAnnotator} which only takes cross annotations from predecessor methods whose last info
     * update commit timestamps are at or after the given <code>lastCommitToIssueTimestamp</code>.
     */
    public static CrossAnnotator createForIssueRequest(List<ExecutedMethodIndex> executionIndexes,
                                                       SchemaAwareStorageSystem projectStorageSystem,
                                                       long lastCommitToIssueTimestamp) {
        // Predecessors updated before the issue's last commit are ignored, so older executions do
        // not count for the assessed method.
        return new CrossAnnotator(executionIndexes, projectStorageSystem,
                (assessedMethod, predecessor) ->
                        predecessor.getLastInfoUpdateCommit().getTimestamp() >= lastCommitToIssueTimestamp);
    }

    /**
     * Creates a {@link CrossAnnotator} which only takes cross annotations from predecessor methods whose last info
     * update commit timestamps are at or after the one of the assessed method.
     */
    public static CrossAnnotator createForNonIssueRequest(List<ExecutedMethodIndex> executionIndexes,
                                                          SchemaAwareStorageSystem projectStorageSystem) {
        // Only predecessors updated no earlier than the assessed method itself contribute cross
        // annotations.
        return new CrossAnnotator(executionIndexes, projectStorageSystem,
                (assessedMethod, predecessor) -> predecessor.getLastInfoUpdateCommit().getTimestamp() >= assessedMethod
                        .getLastInfoUpdateCommit().getTimestamp());
    }

}
