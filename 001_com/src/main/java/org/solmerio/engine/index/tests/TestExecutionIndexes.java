package org.solmerio.engine.index.tests;

import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;

/** The types of the indexes that hold the content, containers and metrics of the test execution paths. */
public class TestExecutionIndexes {

	/** The type of the index with the content (text) of the test executions. */
	public static final Class<TokenElementIndex> TEST_EXECUTION_CONTENT_INDEX_TYPE = TokenElementIndex.class;

	/** The type of the index with the containers of the test execution paths. */
	public static final Class<ContainerIndex> TEST_EXECUTION_DIRECTORY_INDEX_TYPE = ContainerIndex.class;

	/** The type of the index with the metric directory of the test execution paths. */
	public static final Class<MetricDirectoryIndex> TEST_EXECUTION_METRICS_DIRECTORY_INDEX_TYPE = MetricDirectoryIndex.class;
}
