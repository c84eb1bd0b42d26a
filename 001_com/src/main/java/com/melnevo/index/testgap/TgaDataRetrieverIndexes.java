/*
 * Bundles the seven index handles a data retriever needs into one holder. Each one is set once by
 * the constructor, kept in a final field and read back through a matching getter, with no checks,
 * so callers get exactly the instances that were passed in.
 */
package com.melnevo.index.testgap;

import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;

import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;

/**
 * Abstraction layer for all Indexes used by the {@link TgaDataRetriever}
 */
public class TgaDataRetrieverIndexes {

    /**
     * These three are the method-level indexes: issues per method, method info records and
     * last-tested timestamps.
     */
    private final MethodIssueIndex methodIssueIndex;
    private final MethodInfoIndex methodInfoIndex;
    private final MethodLastTestedIndex methodLastTestedIndex;
    /**
     * Same type whose parent instances supply the partition-to-last-update maps used by the
     * test-gap update code.
     */
    private final ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex;
    private final ExtendedResourceTypeIndex extendedResourceTypeIndex;
    private final MetricsToArchitectureMetricsMappingIndex metricsToArchitectureMetricsMappingIndex;
    private final ContainerIndex containerIndex;

    /**
     * Arguments are stored in the order given; none is checked, so a null argument becomes a null
     * field.
     */
    public TgaDataRetrieverIndexes(MethodIssueIndex methodIssueIndex,
                                   MethodInfoIndex methodInfoIndex, MethodLastTestedIndex methodLastTestedIndex,
                                   ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex,
                                   ExtendedResourceTypeIndex extendedResourceTypeIndex,
                                   MetricsToArchitectureMetricsMappingIndex metricsToArchitectureMetricsMappingIndex,
                                   ContainerIndex containerIndex) {
        this.methodIssueIndex = methodIssueIndex;
        this.methodInfoIndex = methodInfoIndex;
        this.methodLastTestedIndex = methodLastTestedIndex;
        this.partitionLastUpdateIndex = partitionLastUpdateIndex;
        this.extendedResourceTypeIndex = extendedResourceTypeIndex;
        this.metricsToArchitectureMetricsMappingIndex = metricsToArchitectureMetricsMappingIndex;
        this.containerIndex = containerIndex;
    }

    /**
     * Like every getter here, this returns the stored reference itself, not a copy.
     */
    public MethodIssueIndex getMethodIssueIndex() {
        return methodIssueIndex;
    }

    public MethodInfoIndex getMethodInfoIndex() {
        return methodInfoIndex;
    }

    public MethodLastTestedIndex getMethodLastTestedIndex() {
        return methodLastTestedIndex;
    }

    public ExternalResultsPartitionLastUpdateIndex getPartitionLastUpdateIndex() {
        return partitionLastUpdateIndex;
    }

    public ExtendedResourceTypeIndex getExtendedResourceTypeIndex() {
        return extendedResourceTypeIndex;
    }

    public MetricsToArchitectureMetricsMappingIndex getMetricsToArchitectureMetricsMappingIndex() {
        return metricsToArchitectureMetricsMappingIndex;
    }

    public ContainerIndex getContainerIndex() {
        return containerIndex;
    }
}
