package com.melnevo.index.metrics.assessment.context;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.EMetricSchemaSource;
import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdBase;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * {@link IMetricEvaluationContext}
 * 
 */
public class MetricEvaluationContext implements IMetricEvaluationContext {

	/**
	 * Metric data retriever by schema source.
	 */
	private final Map<EMetricSchemaSource, IMetricDataRetriever> metricDataRetrieverBySchemaSource = new EnumMap<>(
			EMetricSchemaSource.class);

	/**
	 * The current uniform path (empty if none was given).
	 */
	private String uniformPath;

	/**
	 * The current {@link HistoryAccessOption}.
	 */
	private HistoryAccessOption currentHistoryAccessOption;

	/**
	 * The baseline {@link HistoryAccessOption}.
	 */
	private Optional<HistoryAccessOption> baselineHistoryAccessOption;

	/** Constructor. */
	public MetricEvaluationContext(IStorageInfo storageInfo, String uniformPath, User currentUser)
			throws StorageException {
		// Starts without a baseline, so baseline lookups return an empty value until
		// setBaselineHistoryAccessOption is called with a non-null option.
		baselineHistoryAccessOption = Optional.empty();
		// A null path is normalized to the empty string, which getThresholdPath treats as project
		// level.
		this.uniformPath = StringUtils.defaultIfNull(uniformPath, "");
		initializeMetricDataRetrievers(storageInfo.getProjectStorageSystem(), storageInfo.getGlobalStorageSystem(),
				currentUser);
	}

	/**
	 * Initializes {@link #metricDataRetrieverBySchemaSource} to contain registered {@link IMetricDataRetriever}. Throws
	 * {@link IllegalStateException} when no data retriever is is registered for a {@link EMetricSchemaSource}.
	 */
	private void initializeMetricDataRetrievers(SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem, User currentUser) throws StorageException {

		metricDataRetrieverBySchemaSource.put(EMetricSchemaSource.CODE_METRICS,
				IndexMetricDataRetriever.createForCodeMetrics(projectStorageSystem));
		metricDataRetrieverBySchemaSource.put(EMetricSchemaSource.NON_CODE_METRICS,
				IndexMetricDataRetriever.createForNonCodeMetrics(projectStorageSystem));
		metricDataRetrieverBySchemaSource.put(EMetricSchemaSource.TEST_EXECUTION_METRICS,
				IndexMetricDataRetriever.createForTestExecutionMetrics(projectStorageSystem));
		metricDataRetrieverBySchemaSource.put(EMetricSchemaSource.ISSUE_METRICS,
				new IssueMetricDataRetriever(projectStorageSystem, globalStorageSystem, currentUser));

		// Fails fast if an enum constant has no retriever, so later map lookups in
		// getDataRetrieverBySource never return null for any schema source.
		for (EMetricSchemaSource metricSchemaSource : EMetricSchemaSource.values()) {
			if (!metricDataRetrieverBySchemaSource.containsKey(metricSchemaSource)) {
				throw new IllegalStateException("No data retriever for " + metricSchemaSource + " registered.");
			}
		}
	}

	/** Retrieves the {@link IMetricDataRetriever} to use for a given {@link EMetricSchemaSource}. */
	private IMetricDataRetriever getDataRetrieverBySource(EMetricSchemaSource source) {
		return metricDataRetrieverBySchemaSource.get(source);
	}

	/** Sets the current {@link HistoryAccessOption}. */
	@Override
	public void setCurrentHistoryAccessOption(HistoryAccessOption historyAccessOption) {
		// Null is rejected here because the current option is used directly for lookups; by
		// contrast, the baseline may be cleared by passing null.
		CCSMAssert.isNotNull(historyAccessOption);
		this.currentHistoryAccessOption = historyAccessOption;
	}

	/** Sets the baseline {@link HistoryAccessOption}. */
	@Override
	public void setBaselineHistoryAccessOption(HistoryAccessOption historyAccessOption) {
		// Passing null removes the baseline, after which
		// getMetricValueAtBaselineHistoryAccessOption returns an empty value.
		this.baselineHistoryAccessOption = Optional.ofNullable(historyAccessOption);
	}

	/** {@inheritDoc} */
	@Override
	public Optional<MetricDirectorySchemaEntry> getMetricDirectorySchemaEntry(MetricThresholdBase threshold) {
		return getMetricDirectorySchemaEntry(threshold.getMetricName(), threshold.getMetricSchemaSource());
	}

	/** {@inheritDoc} */
	@Override
	public Optional<MetricDirectorySchemaEntry> getMetricDirectorySchemaEntry(String metricName,
			EMetricSchemaSource schemaSource) {
		return getDataRetrieverBySource(schemaSource).getMetricDirectorySchemaEntry(metricName);
	}

	/** {@inheritDoc} */
	@Override
	public boolean doesMetricDirectoryEntryExistAtCurrentAccessOption() throws StorageException {
		// The schema source is derived from the uniform path itself, not from a threshold.
		return getDataRetrieverBySource(EMetricSchemaSource.determineFromSubPath(uniformPath))
				.getDirectoryEntry(uniformPath, currentHistoryAccessOption).isPresent();
	}

	/** {@inheritDoc} */
	@Override
	public String getThresholdPath(EvaluatedMetricThreshold threshold) {
		return getThresholdPath(threshold.getSubPath());
	}

	/** {@inheritDoc} */
	@Override
	public String getThresholdPath(String subPath) {
		return getThresholdPath(uniformPath, subPath);
	}

	/**
	 * Returns the threshold path. Only one of the given paths is usually used. If both are given the more precise is
	 * chosen, e.g. /foo is less precise than /foo/baz.
	 * <p>
	 * Both paths may be null (again not usual) in which case an empty path is returned (meaning project level).
	 */
	/* package */static String getThresholdPath(String uniformPath, String subPath) {
		// Resolution rules: both empty gives "" (project level); one empty gives the other with
		// separators stripped; if one path is a prefix of the other, the longer wins; otherwise
		// subPath is appended to uniformPath.
		if (StringUtils.isEmpty(uniformPath) && StringUtils.isEmpty(subPath)) {
			return "";
		}
		if (StringUtils.isEmpty(uniformPath)) {
			return stripPrefixAndSuffixFromPath(subPath);
		}
		if (StringUtils.isEmpty(subPath)) {
			return stripPrefixAndSuffixFromPath(uniformPath);
		}

		// Stripping must happen before the comparisons below, so that "/foo/" and "foo" are
		// treated as equal.
		uniformPath = stripPrefixAndSuffixFromPath(uniformPath);
		subPath = stripPrefixAndSuffixFromPath(subPath);

		if (Objects.equals(uniformPath, subPath)) {
			return uniformPath;
		}

		// The test is a plain string prefix, not a segment-wise one, so "foobar" counts as more
		// precise than "foo" even though "foo" is not a path segment of it.
		if (uniformPath.startsWith(subPath)) {
			return uniformPath;
		}
		if (subPath.startsWith(uniformPath)) {
			return subPath;
		}

		// Example: uniformPath "src" and subPath "Main.java" give "src" + SEPARATOR + "Main.java".
		return uniformPath + UniformPathUtils.SEPARATOR + subPath;
	}

	/**
	 * Removes a leading and a trailing {@link UniformPathUtils#SEPARATOR} from the given path.
	 */
	private static String stripPrefixAndSuffixFromPath(String path) {
		// Removes at most one separator at each end; a doubled leading separator such as "//a"
		// keeps one.
		return StringUtils.stripPrefix(StringUtils.stripSuffix(path, UniformPathUtils.SEPARATOR),
				UniformPathUtils.SEPARATOR);
	}

	/** {@inheritDoc} */
	@Override
	public Optional<Object> getMetricValueAtCurrentHistoryAccessOption(EvaluatedMetricThreshold threshold)
			throws StorageException {
		return getMetricValue(threshold, currentHistoryAccessOption);
	}

	/** {@inheritDoc} */
	@Override
	public Optional<Object> getMetricValueAtBaselineHistoryAccessOption(EvaluatedMetricThreshold threshold)
			throws StorageException {
		// Returns an empty value without querying storage when no baseline is set.
		if (!baselineHistoryAccessOption.isPresent()) {
			return Optional.empty();
		}

		return getMetricValue(threshold, baselineHistoryAccessOption.get());
	}

	/** Returns the metric value. The sub path is included. */
	private Optional<Object> getMetricValue(EvaluatedMetricThreshold threshold,
			HistoryAccessOption historyAccessOption) throws StorageException {

		return getMetricValue(threshold.getMetricName(), getThresholdPath(threshold),
				threshold.getMetricSchemaSource(), historyAccessOption);
	}

	/** {@inheritDoc} */
	@Override
	public Optional<Object> getMetricValue(String metricName, String uniformPathWithSubPath,
			EMetricSchemaSource schemaSource, HistoryAccessOption historyAccessOption) throws StorageException {

		return getDataRetrieverBySource(schemaSource).getMetricValue(metricName, uniformPathWithSubPath,
				historyAccessOption);
	}

	/** {@inheritDoc} */
	@Override
	public Optional<MetricDirectoryEntry> getMetricDirectoryEntry(String uniformPathWithSubPath,
			EMetricSchemaSource schemaSource, HistoryAccessOption historyAccessOption) throws StorageException {

		return getDataRetrieverBySource(schemaSource).getDirectoryEntry(uniformPathWithSubPath, historyAccessOption);
	}

}
