package org.solmerio.engine.index.issue;

import java.util.EnumSet;

import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * The issue metrics of a project by path (below the issue root path). The value of each metric is the number of
 * issues its query selects; the metric schema of issue paths therefore has this one metric.
 */
@Index(name = IssueMetricIndex.INDEX_NAME)
public class IssueMetricIndex extends SerializationBasedValueIndexBase<IssueMetricDescriptor> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "issue-metrics";

	/** The prefix of the uniform paths of issue metrics, including the separator. */
	public static final String ISSUE_METRIC_PATH_PREFIX_WITH_SEPARATOR = UniformPath.EType.ISSUE.getPrefix() + "/";

	/** The name of the single metric of issue paths. */
	private static final String NUMBER_OF_ISSUES_METRIC_NAME = "Number of issues";

	/** Constructor. */
	public IssueMetricIndex(IStore store) {
		// Values are stored through serialization by the base class.
		super(store);
	}

	/** Returns the metric schema of issue paths. */
	public static MetricDirectorySchema createMetricSchema() {
		MetricDirectorySchema schema = new MetricDirectorySchema();
		// One numeric size metric. With aggregation NONE, the count is not combined across paths.
		schema.addEntry(new MetricDirectorySchemaEntry(NUMBER_OF_ISSUES_METRIC_NAME,
				"The number of issues selected by the query of the issue metric.", EMetricValueType.NUMERIC,
				MetricDirectorySchemaEntry.EAggregation.NONE, EnumSet.of(EMetricProperty.SIZE_METRIC)));
		// Issue paths have exactly this one metric, so callers can rely on its position.
		return schema;
	}

	/** Returns the entry of the number of issues in a schema created by {@link #createMetricSchema()}. */
	public static MetricDirectorySchemaEntry getNumberOfIssuesDirectorySchemaEntry(MetricDirectorySchema schema) {
		// Looked up by name. The schema must contain this entry, as ones from createMetricSchema
		// do.
		return schema.getEntry(schema.getValuePosition(NUMBER_OF_ISSUES_METRIC_NAME));
	}
}
