/*
 * Collects a project's metric schema and the metric values stored under the empty path, so the two
 * can be paired by position into named values for comparison. The current path reads the schema
 * from the "metric-schema" index with the unbranched history option, and the entry from the
 * "metrics-dir" index with the branched one. The legacy path resolves the default branch's commit
 * once and requests both schema and entry for that same commit from a legacy server. The two
 * public static helpers send those XML requests and can also be called on their own.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.HttpRequest;
import org.solmerio.engine.service.shared.client.IDeserializationFormat;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientUris;

/**
 * Creates metrics instances from schemas and entries.
 */
public class MetricsComparisonContributor extends ProjectComparisonContributorBase {

    /**
     * The parameters reach the base constructor reordered, with the end timestamp moved ahead of
     * the project id.
     */
    public MetricsComparisonContributor(IndexLayer indexLayer, String projectId, String projectAlias, long endTimestamp) {
        super(indexLayer, endTimestamp, projectId, projectAlias);
    }

    @Override
    public MetricsComparisonContribution createComparisonInput() throws StorageException {
        SchemaAwareStorageSystem projectStorageSystem = getProjectStorageSystem();
        // Only the public part of the schema is kept. Its entry order decides which entry value
        // each metric name receives in getValues.
        MetricDirectorySchema metricSchema = projectStorageSystem
                .openProjectIndex(MetricSchemaIndex.class, "metric-schema", getHistoryAccessOptionUnbranched())
                .getPublicSchema();
        // The entry may be null. In that case getValues reports every schema metric as "<not
        // found>" rather than failing.
        MetricDirectoryEntry metricEntry = projectStorageSystem
                .openProjectIndex(MetricDirectoryIndex.class, "metrics-dir", this.getHistoryAccessOption())
                .getValue("");
        return new MetricsComparisonContribution(
                "Metrics", this.projectAlias, metricSchema, metricEntry);
    }

    @Override
    public MetricsComparisonContribution createComparisonInputLegacy(ServerDetails serverDetails) throws ServiceCallException {
        // The commit is resolved once and passed to both requests, so the schema and the values
        // describe the same commit.
        CommitDescriptor defaultBranchCommitDescriptor = getCommitDescriptorDefaultBranch(serverDetails);
        return new MetricsComparisonContribution(
                "Metrics", this.projectAlias,
                getMetricsSchema(getProjectId(), serverDetails, defaultBranchCommitDescriptor),
                getResourceMetrics("", getProjectId(), serverDetails, defaultBranchCommitDescriptor)
        );
    }

    /**
     * Returns the metric schema from the legacy service.
     */
    public static MetricDirectorySchema getMetricsSchema(String projectName, ServerDetails serverDetails,
                                                         CommitDescriptor commitDescriptor) throws ServiceCallException {
        // Sends a GET to "metric-schema" for the given project and commit option.
        return HttpRequest.with(serverDetails,
                HttpRequest.get(IDeserializationFormat.fromXml(MetricDirectorySchema.class),
                        ServiceClientUris.Legacy
                                .getProject("metric-schema", serverDetails, projectName, ServiceClientUris.createCommitDescriptorOption(commitDescriptor))));
    }

    /**
     * Returns metrics for the element denoted by the given uniform path.
     */
    public static MetricDirectoryEntry getResourceMetrics(String uniformPath, String projectName,
                                                          ServerDetails serverDetails, CommitDescriptor commitDescriptor) throws ServiceCallException {
        // Sends a GET to "metrics" for the project, uniform path and commit option. The legacy
        // contribution above passes the empty path.
        return HttpRequest.with(serverDetails,
                HttpRequest.get(IDeserializationFormat.fromXml(MetricDirectoryEntry.class),
                        ServiceClientUris.Legacy
                                .getProject("metrics", serverDetails, projectName, uniformPath, ServiceClientUris.createCommitDescriptorOption(commitDescriptor))));
    }

}
