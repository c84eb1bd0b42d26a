package org.solmerio.engine.index.configuration.indexes;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Global index of the metric threshold configurations, by name. */
@Index(name = MetricThresholdConfigurationIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class MetricThresholdConfigurationIndex extends SerializationBasedValueIndexBase<MetricThresholdConfiguration>
		implements IGlobalIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "metric-threshold-configurations";

	/** Constructor. */
	public MetricThresholdConfigurationIndex(IStore store) {
		super(store);
	}

	/** Returns the configuration of the given name without its base configurations, or {@code null}. */
	public MetricThresholdConfiguration getConfigurationWithoutLoadingBaseConfiguration(String name)
			throws StorageException {
		// Does not load the base chain, so computeTransitiveMetricThresholdGroups on the result
		// sees only the configuration's own groups.
		return getValue(name);
	}

	/** Returns the configuration of the given name with its base configurations loaded, or {@code null}. */
	public MetricThresholdConfiguration getConfigurationAndLoadBaseConfiguration(String name)
			throws StorageException {
		MetricThresholdConfiguration configuration = getValue(name);
		if (configuration != null) {
			loadBaseConfigurations(configuration);
		}
		return configuration;
	}

	/** Loads the chain of base configurations of the given configuration. */
	public void loadBaseConfigurations(MetricThresholdConfiguration configuration) throws StorageException {
		// The start name counts as visited, so a chain leading back to it (A -> B -> A) is
		// reported as a cycle instead of looping forever.
		Set<String> visited = new HashSet<>();
		visited.add(configuration.getName());
		MetricThresholdConfiguration current = configuration;
		while (current.getBaseConfigurationName() != null) {
			String baseName = current.getBaseConfigurationName();
			if (!visited.add(baseName)) {
				throw new StorageException("Cyclic base configurations of metric threshold configuration "
						+ configuration.getName() + " at " + baseName);
			}
			MetricThresholdConfiguration base = getValue(baseName);
			// A missing base is an error; it is not treated as the end of the chain.
			if (base == null) {
				throw new StorageException("Base configuration " + baseName + " of " + current.getName()
						+ " does not exist.");
			}
			// Links are set while the chain is walked; if a later step throws, the links already
			// set stay on the objects.
			current.setBaseConfiguration(base);
			current = base;
		}
	}
}
