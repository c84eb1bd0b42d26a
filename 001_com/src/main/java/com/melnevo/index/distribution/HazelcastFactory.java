/*
 * Builds either a Hazelcast client or a full cluster member from a DistributionConfiguration,
 * depending on its client-mode flag. Both paths use hasValidAddresses to decide whether the
 * configured address list is applied. Both also use addDiscoveryStrategies to attach Kubernetes
 * discovery when it is enabled. The member path also turns off multicast and AWS joining and
 * selects TCP/IP joining only when Kubernetes is off. It may block while retrying to resolve the
 * public address before the instance is started.
 */
package com.melnevo.index.distribution;

import com.hazelcast.client.HazelcastClient;
import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.client.config.ClientNetworkConfig;
import com.hazelcast.config.Config;
import com.hazelcast.config.DiscoveryConfig;
import com.hazelcast.config.DiscoveryStrategyConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.kubernetes.HazelcastKubernetesDiscoveryStrategyFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.service.config.DistributionConfiguration;
import org.solmerio.engine.service.config.DistributionKubernetesConfiguration;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.concurrent.ThreadUtils;

/**
 * Creates Hazelcast instances/clients.
 */
public class HazelcastFactory {

	/** Time to wait before attempting to resolve the hostname again. */
	private static final int RESOLVE_HOST_WAIT_MS = 6000;

	/** Number of attempts to resolve the hostname. */
	private static final int RESOLVE_HOST_TRIES = 10;

	/**
	 * Creates a {@link HazelcastInstance} based on given configuration.
	 */
	public static HazelcastInstance createHazelcastInstance(DistributionConfiguration configuration, Logger logger) {
		// Precondition: the configuration's layer must be Hazelcast, and this check covers the
		// client path as well.
		CCSMAssert.isTrue(configuration.getLayer() == DistributionConfiguration.EDistributionLayer.HAZELCAST,
				"May only call with hazelcast configuration!");
		if (configuration.isClientMode()) {
			ClientConfig config = new ClientConfig();
			ClientNetworkConfig networkConfig = config.getNetworkConfig();
			// An attempt limit of Integer.MAX_VALUE keeps the client reconnecting instead of
			// giving up after a fixed count.
			networkConfig.setConnectionAttemptLimit(Integer.MAX_VALUE);
			if (hasValidAddresses(configuration)) {
				networkConfig.setAddresses(configuration.getAddresses());
			}
			// For a client the strategy goes into the network config's discovery config, whereas a
			// member uses the join config's discovery config further down.
			addDiscoveryStrategies(configuration, networkConfig.getDiscoveryConfig());
			return HazelcastClient.newHazelcastClient(config);
		}

		Config config = new Config();
		NetworkConfig networkConfig = config.getNetworkConfig();
		networkConfig.setReuseAddress(true);

		networkConfig.getJoin().getMulticastConfig().setEnabled(false);
		networkConfig.getJoin().getAwsConfig().setEnabled(false);
		// TCP/IP joining is switched on exactly when Kubernetes discovery is off.
		networkConfig.getJoin().getTcpIpConfig()
				.setEnabled(!configuration.getKubernetesConfiguration().isEnabled());

		// A null or empty public address skips the resolve loop entirely.
		if (!StringUtils.isEmpty(configuration.getPublicAddress())) {
			waitResolveAndSetPublicAdress(configuration, networkConfig, logger);
		}

		if (hasValidAddresses(configuration)) {
			networkConfig.getJoin().getTcpIpConfig().setMembers(configuration.getAddresses());
			networkConfig.getJoin().getTcpIpConfig().setConnectionTimeoutSeconds(60);
		}

		if (configuration.getKubernetesConfiguration().isEnabled()) {
			// Hazelcast's discovery SPI is switched on only together with Kubernetes, matching the
			// strategy attached below.
			config.setProperty("hazelcast.discovery.enabled", "true");
		}

		addDiscoveryStrategies(configuration, networkConfig.getJoin().getDiscoveryConfig());

		return Hazelcast.newHazelcastInstance(config);
	}

	/**
	 * Blocks the caller for up to RESOLVE_HOST_TRIES × RESOLVE_HOST_WAIT_MS, i.e. 10 × 6000 ms =
	 * 60 s, while the name stays unresolvable. If every attempt fails, the public address is left
	 * unset and only an error is logged, so instance creation still goes ahead.
	 */
	private static void waitResolveAndSetPublicAdress(DistributionConfiguration configuration,
													  NetworkConfig networkConfig, Logger logger) {
		for (int i = 0; i < RESOLVE_HOST_TRIES; i++) {
			try {
				// Only set the public address once the host can be resolved.
				InetAddress.getByName(configuration.getPublicAddress());
				networkConfig.setPublicAddress(configuration.getPublicAddress());
				return;
			} catch (UnknownHostException e) {
				logger.info("Could not resolve '" + configuration.getPublicAddress() + "', retrying in "
						+ RESOLVE_HOST_WAIT_MS + "ms...");
				ThreadUtils.sleep(RESOLVE_HOST_WAIT_MS);
			}
		}

		logger.error("Could not resolve '" + configuration.getPublicAddress() + "'. Ignoring it...");
	}

	/**
	 * Only the first entry is inspected. An empty list or ["", "host"] counts as invalid, while
	 * ["host", ""] counts as valid and is passed on whole.
	 */
	private static boolean hasValidAddresses(DistributionConfiguration configuration) {
		return !configuration.getAddresses().isEmpty() && !StringUtils.isEmpty(configuration.getAddresses().get(0));
	}

	/**
	 * Does nothing when Kubernetes is disabled. Otherwise it registers one Kubernetes strategy,
	 * passing only the namespace and service settings that are non-empty, so unset ones are left
	 * out rather than sent as empty strings.
	 */
	private static void addDiscoveryStrategies(DistributionConfiguration configuration, DiscoveryConfig discoveryConfig) {
		DistributionKubernetesConfiguration kubernetesConfiguration = configuration.getKubernetesConfiguration();
		if (kubernetesConfiguration.isEnabled()) {
			DiscoveryStrategyConfig discoveryStrategy = new DiscoveryStrategyConfig(
					new HazelcastKubernetesDiscoveryStrategyFactory());

			addPropertyIfNotEmpty(discoveryStrategy, "namespace", kubernetesConfiguration.getNamespace());
			addPropertyIfNotEmpty(discoveryStrategy, "service-name", kubernetesConfiguration.getServiceName());
			addPropertyIfNotEmpty(discoveryStrategy, "service-label-name",
					kubernetesConfiguration.getServiceLabelName());
			addPropertyIfNotEmpty(discoveryStrategy, "service-label-value",
					kubernetesConfiguration.getServiceLabelValue());

			discoveryConfig.addDiscoveryStrategyConfig(discoveryStrategy);
		}
	}

	/**
	 * Null and empty values are skipped alike, since StringUtils.isEmpty treats both as empty.
	 */
	private static void addPropertyIfNotEmpty(DiscoveryStrategyConfig discoveryStrategy, String key, String value) {
		if (!StringUtils.isEmpty(value)) {
			discoveryStrategy.addProperty(key, value);
		}
	}
}
