/*
 * Builds a fixed list of name/value entries describing the server's version, enabled components
 * and configuration once, in the constructor, and serves it as a system info fragment. The
 * constructor fills the list in a set order through private helpers, most of which go through
 * addNonEmpty so that empty values are dropped. Each call to convertToKeyValuePairs copies that
 * list and inserts a freshly computed uptime, so uptime is the only value that changes after
 * construction.
 */
package com.melnevo.index.utils;

import com.melnevo.index.BundleContext;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.core.configuration.MelnevoInstallationUtils;
import org.solmerio.engine.index.EStartableComponent;
import org.solmerio.engine.index.system_info.SystemInfoEntry;
import org.solmerio.engine.index.system_info.SystemInfoFragmentBase;
import org.solmerio.engine.service.config.DatabaseConfiguration;
import org.solmerio.engine.service.config.DistributionConfiguration;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The system info fragment that contains the Melnevo version and relevant information about
 * Melnevo's configuration.
 */
public class MelnevoSystemInfoFragment extends SystemInfoFragmentBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Contains all the configuration relevant entries.
	 */
	private final List<SystemInfoEntry> entries = new ArrayList<>();

	/** Constructor. */
	public MelnevoSystemInfoFragment(ServerConfiguration configuration) {
		// Version must stay first: convertToKeyValuePairs inserts Uptime at index 1, directly
		// after it.
		entries.add(new SystemInfoEntry("Version", BundleContext.getInstance().getMelnevoVersionDetails()));
		// Underscores in enum names become spaces, and only enabled components are joined with ",
		// ". This entry bypasses addNonEmpty, so it is added even when no component is enabled and
		// the joined string is empty.
		entries.add(new SystemInfoEntry("Started components",
				Stream.of(EStartableComponent.values()).filter(EStartableComponent::isEnabled)
						.map(component -> StringUtils.toFirstUpper(component.name().replace('_', ' ')))
						.collect(Collectors.joining(", "))));

		// The entries appear in the order of these calls, so reordering them reorders the
		// displayed configuration.
		addDatabaseConfiguration(configuration.getDatabaseConfiguration());
		addDistributionLayerConfiguration(configuration.getDistributionConfiguration());
		addInstallationDetails();
		addWorkerConfiguration(configuration);
		addServiceLayerConfiguration(configuration);
	}

	/** Adds database-related entries to {@link #entries}. */
	private void addDatabaseConfiguration(DatabaseConfiguration configuration) {
		addNonEmpty("Database", StringUtils.toFirstUpper(configuration.getDatabaseType().name()));
		// Cache size and storage directory are listed only for database types that live on local
		// disk.
		if (configuration.getDatabaseType().isLocalDiskBased()) {
			addNonEmpty("Database cache (MB)", Integer.toString(configuration.getCacheSizeMB()));
			addNonEmpty("Database directory", configuration.getStorageDirectory().getAbsolutePath());
		}
		if (configuration.isCassandraConfigurationUsed()) {
			addNonEmpty("Cassandra host", configuration.getCassandraConfiguration().getHost());
			addNonEmpty("Cassandra keyspace", configuration.getCassandraConfiguration().getKeyspace());
			addNonEmpty("Cassandra username", configuration.getCassandraConfiguration().getUsername());
			addNonEmpty("Cassandra replication factor",
					Integer.toString(configuration.getCassandraConfiguration().getReplicationFactor()));
			addNonEmpty("Cassandra read consistency",
					StringUtils.toFirstUpper(configuration.getCassandraConfiguration().getReadConsistency().name()));
			addNonEmpty("Cassandra write consistency",
					StringUtils.toFirstUpper(configuration.getCassandraConfiguration().getWriteConsistency().name()));
			addNonEmpty("Cassandra timestamp generator",
					StringUtils.toFirstUpper(configuration.getCassandraConfiguration().getTimestampGenerator().name()));
		}
	}

	/** Adds distribution-related entries to {@link #entries}. */
	private void addDistributionLayerConfiguration(DistributionConfiguration configuration) {
		// A LOCAL distribution layer adds no distribution entries at all, not even the layer name.
		if (configuration.getLayer() == DistributionConfiguration.EDistributionLayer.LOCAL) {
			return;
		}
		addNonEmpty("Distribution layer", StringUtils.toFirstUpper(configuration.getLayer().name()));
		addNonEmpty("Distribution layer addresses", StringUtils.concat(configuration.getAddresses(), ", "));
		addNonEmpty("Distribution layer public address", configuration.getPublicAddress());
		addNonEmpty("Distribution layer client mode", Boolean.toString(configuration.isClientMode()));

		// The four Kubernetes entries appear only when the Kubernetes configuration is enabled.
		if (configuration.getKubernetesConfiguration().isEnabled()) {
			addNonEmpty("Distribution layer kubernetes namespace",
					configuration.getKubernetesConfiguration().getNamespace());
			addNonEmpty("Distribution layer service name", configuration.getKubernetesConfiguration().getServiceName());
			addNonEmpty("Distribution layer kubernetes service label name",
					configuration.getKubernetesConfiguration().getServiceLabelName());
			addNonEmpty("Distribution layer kubernetes service label value",
					configuration.getKubernetesConfiguration().getServiceLabelValue());
		}
	}

	/** Adds worker related entries to {@link #entries}. */
	private void addWorkerConfiguration(ServerConfiguration configuration) {
		// Worker count is added directly, without the emptiness check, whenever the worker
		// component is enabled.
		if (EStartableComponent.WORKER.isEnabled()) {
			entries.add(new SystemInfoEntry("Worker count", configuration.getNumWorkers()));
		}
	}

	/** Adds installation related entries to {@link #entries}. */
	private void addInstallationDetails() {
		Optional<String> installationDirectory = MelnevoInstallationUtils.getInstallationDirectory()
				.map(path -> path.toAbsolutePath().toString());
		// Falls back to "not specified", so this entry is present even when no installation
		// directory is known.
		addNonEmpty("Installation directory", installationDirectory.orElse("not specified"));
	}

	/** Adds service related entries to {@link #entries}. */
	private void addServiceLayerConfiguration(ServerConfiguration configuration) {
		// No service entries are added unless the service server component is enabled.
		if (!EStartableComponent.SERVICE_SERVER.isEnabled()) {
			return;
		}

		addNonEmpty("Bind hostname", configuration.getBindHostname());
		addNonEmpty("URL prefix", configuration.getUrlPrefix());
		// The HTTP port entry is always present, either as a number or as "disabled", while the
		// HTTPS entries are omitted entirely when HTTPS is not configured.
		if (configuration.isHttpConfigured()) {
			addNonEmpty("HTTP port", Integer.toString(configuration.getHttpPort()));
		} else {
			addNonEmpty("HTTP port", "disabled");
		}
		if (configuration.isHttpsConfigured()) {
			addNonEmpty("HTTPS port", Integer.toString(configuration.getHttpsPort()));
			addNonEmpty("HTTPS keystore path", configuration.getKeyStorePath());
			addNonEmpty("HTTPS certificate alias", configuration.getCertificateAlias());
		}
		addNonEmpty("Service log level", StringUtils.toFirstUpper(configuration.getServiceLogLevel().name()));
		addNonEmpty("User-level logging", Boolean.toString(configuration.isServiceLogIncludeUsers()));
	}

	/**
	 * Adds the given key-value pair if the value is not empty.
	 */
	private void addNonEmpty(String name, String value) {
		// Entries whose value is empty are dropped.
		if (!StringUtils.isEmpty(value)) {
			entries.add(new SystemInfoEntry(name, value));
		}
	}

	@Override
	public String getFragmentCaption() {
		return "Melnevo Version and Configuration";
	}

	@Override
	public int getFragmentOrder() {
		return 0;
	}

	@Override
	public long getUpdateIntervalMillis() {
		// Reports the largest possible interval as the update interval.
		return Long.MAX_VALUE;
	}

	@Override
	public List<SystemInfoEntry> convertToKeyValuePairs() {
		// Works on a copy so that inserting Uptime does not add another entry to the stored list
		// on every call.
		List<SystemInfoEntry> result = new ArrayList<>(entries);

		// Uptime is the time elapsed since getCreatedAt(); for example, 99,660,000 ms since
		// creation gives "1 days 3 hours 41 minutes ".
		result.add(1, new SystemInfoEntry("Uptime",
				formatDuration(Duration.ofMillis(DateUtils.getNow().getTime() - getCreatedAt()))));

		return result;
	}

	/**
	 * Formats the given duration in minutes, hours, days. For example
	 * "1 days 3 hours 41 minutes "
	 */
	private static String formatDuration(Duration duration) {
		StringBuilder result = new StringBuilder();

		// Days are whole days and are omitted when zero.
		long days = duration.toDays();
		if (days > 0) {
			result.append(days).append(" days ");
		}

		// Hours are taken modulo 24, so 27 total hours gives 3; zero hours are omitted.
		long hours = duration.toHours() % 24;
		if (hours > 0) {
			result.append(hours).append(" hours ");
		}

		// Minutes are taken modulo 60 and always printed, so a duration under one minute gives "0
		// minutes ", including the trailing space.
		long minutes = duration.toMinutes() % 60;
		result.append(minutes).append(" minutes ");

		return result.toString();
	}

}
