package com.melnevo.index.testimpact;

import com.melnevo.index.testgap.MethodLocation;

import java.io.Serializable;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.tests.ETestExecutionResult;

/**
 * Describes a reason for a test being impacted. This can be either a test result, and/or a code change.
 *
 * A code change is considered to be the list of methods that were added, changed, or deleted since the last test
 * execution.
 */
public class ImpactReason implements Serializable {

    /**
     * Stored values in the impacted-tests index are Java-serialized instances of this class;
     * changing this number makes entries already stored fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The timestamp on which the last code change happened that contributed to this test being impacted. This is
     * <code>null</code> when no code change has ever happened.
     */
    private final Long timestampOfLastChange;

    /**
     * The last result of the test execution that was found in the uploaded test reports. This is <code>null</code> when
     * no test results have ever been recorded for the test.
     */
    private final ETestExecutionResult lastTestExecutionResult;

    /**
     * The list of changed methods mapped to the time of the change. This is <code>null</code> for reasons that only
     * describe a test result.
     */
    private final TreeMap<String, Long> changedMethods;

    /** Creates an object representing a code change on the given timestamp with the changed method signatures. */
    static ImpactReason codeChangeAt(long timestamp, Collection<String> changedMethods) {
        // Every method gets the same timestamp as the reason itself, e.g. codeChangeAt(100, [a,
        // b]) gives {a=100, b=100} with timestampOfLastChange 100.
        TreeMap<String, Long> methods = new TreeMap<>();
        for (String changedMethod : changedMethods) {
            methods.put(changedMethod, timestamp);
        }
        return new ImpactReason(timestamp, methods, null);
    }

    /** Creates an object representing a single code deletion on the given timestamp. */
    static ImpactReason codeDeletionAt(long timestamp) {
        // An empty map rather than null: the test counts as impacted by timestamp, but the
        // deletion names no method, so getChangedMethodLocations yields nothing from this reason.
        TreeMap<String, Long> methods = new TreeMap<>();
        return new ImpactReason(timestamp, methods, null);
    }

    /** Creates an object representing a test result. */
    static ImpactReason testResultOf(ETestExecutionResult executionResult) {
        // Neither timestamp nor methods; merge takes both from the other side, and transform
        // returns false for such a reason.
        return new ImpactReason(null, null, executionResult);
    }

    private ImpactReason(Long timestampOfLastChange,
                         TreeMap<String, Long> changedMethods, ETestExecutionResult lastTestExecutionResult) {
        super();
        this.timestampOfLastChange = timestampOfLastChange;
        this.changedMethods = changedMethods;
        this.lastTestExecutionResult = lastTestExecutionResult;
    }

    /**
     * Combines two ImpactReason objects together to a new ImpactReason object where the last code change is the later
     * one of both objects, and the last execution result is the more severe result of both objects.
     */
    static ImpactReason merge(ImpactReason v1, ImpactReason v2) {
        Long timestamp = v1.timestampOfLastChange;
        // Null counts as older than any timestamp, and a tie keeps v1's value. Example: v1=100,
        // v2=null gives 100; v1=null, v2=50 gives 50.
        if (timestamp == null || (v2.timestampOfLastChange != null && v2.timestampOfLastChange > timestamp)) {
            timestamp = v2.timestampOfLastChange;
        }
        ETestExecutionResult result = v1.lastTestExecutionResult;
        // Severity is the declaration order of ETestExecutionResult: the higher ordinal wins and
        // null always loses, so reordering the enum constants changes which result survives.
        if (result == null || (v2.lastTestExecutionResult != null
                && v2.lastTestExecutionResult.ordinal() > result.ordinal())) {
            result = v2.lastTestExecutionResult;
        }
        // The returned map is one of the two inputs, not a copy, so the new reason shares its map
        // with v1 or v2.
        TreeMap<String, Long> changedMethods = merge(v1.changedMethods, v2.changedMethods);
        return new ImpactReason(timestamp, changedMethods, result);
    }

    private static TreeMap<String, Long> merge(TreeMap<String, Long> a, TreeMap<String, Long> b) {
        if (a == null) {
            return b;
        } else if (b == null) {
            return a;
        }

        // Per method the later timestamp wins, e.g. {m=100} and {m=200} give m=200. Entries of b
        // are written into a, so a is mutated.
        b.forEach((key, value) -> a.merge(key, value, Math::max));
        return a;
    }

    /**
     * Applies a given transformation function to the method signatures contained in {@link #changedMethods} (if any are
     * present). All methods which have a definitive mapping from an old signature to a new signature will be
     * transformed. If {@code mapping} returns an empty {@link Optional} for a given signature no mapping will be
     * created in {@link #changedMethods}.
     * <p>
     * Note that this can also be used to remove signatures by simply using a mapping function that results in
     * {@code Optional.empty()} for signatures that were deleted.
     * 
     * @return true if the signatures in {@link #changedMethods} actually changed in the process or some were deleted,
     *         false otherwise.
     */
    public boolean transform(Function<String, Optional<String>> mapping) {
        // Reasons that only carry a test result have no signatures to map.
        if (changedMethods == null) {
            return false;
        }

        // The result is collected separately because changedMethods is being iterated. If two old
        // signatures map to the same new one, the later key in sort order overwrites the earlier
        // one's timestamp.
        Map<String, Long> mappedChangedMethods = new TreeMap<>();
        boolean hadChanges = false;

        for (String method : changedMethods.keySet()) {
            Optional<String> mappedMethod = mapping.apply(method);

            // A dropped signature counts as a change even if every other signature maps to itself.
            if (!mappedMethod.isPresent()) {
                hadChanges = true;
                continue;
            }
            hadChanges = hadChanges || !method.equals(mappedMethod.get());

            mappedChangedMethods.put(mappedMethod.get(), changedMethods.get(method));
        }

        // The final map is refilled in place, so any other reason sharing this map sees the mapped
        // signatures too.
        changedMethods.clear();
        changedMethods.putAll(mappedChangedMethods);

        return hadChanges;
    }

    /**
     * Returns true if this impact reason was for a failing test runner.
     */
    public boolean isFailReason() {
        // EnumSet.contains(null) is false, so a reason without a test result is neither a fail nor
        // a skip reason.
        return EnumSet.of(ETestExecutionResult.ERROR, ETestExecutionResult.FAILURE)
                .contains(lastTestExecutionResult);
    }

    /**
     * Returns true if this impact reason was for a skipped test runner.
     */
    public boolean isSkipReason() {
        return EnumSet.of(ETestExecutionResult.IGNORED, ETestExecutionResult.SKIPPED)
                .contains(lastTestExecutionResult);
    }

    /**
     * Returns true if this impact reason was for a new change after the given timestamp, and not just a previous
     * execution result.
     */
    public boolean isCodeChangeReasonAfter(long baseline) {
        // Strictly after: a change at exactly the baseline does not count.
        return timestampOfLastChange != null && timestampOfLastChange > baseline;
    }

    /**
     * Returns a set of all changed methods since the given baseline. The resulting {@link Set} will not be sorted in
     * any way even though this {@link ImpactReason} stores the changed methods in natural order.
     */
    public Set<MethodLocation> getChangedMethodLocations(long baselineTimestamp) {
        // Only methods changed strictly after the baseline are returned; a deletion reason's empty
        // map yields an empty set even when isCodeChangeReasonAfter is true.
        return changedMethods.entrySet().stream().filter(entry -> entry.getValue() > baselineTimestamp)
                .map(Map.Entry::getKey).map(MethodLocation::fromIndexKey).collect(Collectors.toSet());
    }
}
