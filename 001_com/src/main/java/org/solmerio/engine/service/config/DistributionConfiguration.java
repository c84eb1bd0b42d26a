package org.solmerio.engine.service.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Settings of the layer that connects the nodes of a distributed server. */
public class DistributionConfiguration {

	/** The available distribution layers. */
	public enum EDistributionLayer {

		/** A single node without distribution. */
		LOCAL,

		/** Nodes connected with Hazelcast. */
		HAZELCAST
	}

	/** The distribution layer. */
	private final EDistributionLayer layer;

	/** The addresses of the other nodes (or, in client mode, of the cluster). */
	private final List<String> addresses;

	/** The address under which this node is reachable for others (may be empty). */
	private final String publicAddress;

	/** Whether this node only connects to a cluster as client instead of being a member. */
	private final boolean clientMode;

	/** The settings for discovering nodes in Kubernetes. */
	private final DistributionKubernetesConfiguration kubernetesConfiguration;

	/** Constructor. */
	public DistributionConfiguration(EDistributionLayer layer, List<String> addresses, String publicAddress,
			boolean clientMode, DistributionKubernetesConfiguration kubernetesConfiguration) {
		this.layer = layer;
		// Copied so that later changes to the caller's list have no effect here. A null list
		// throws NullPointerException.
		this.addresses = new ArrayList<>(addresses);
		// Stored as given; an empty address is accepted.
		this.publicAddress = publicAddress;
		this.clientMode = clientMode;
		this.kubernetesConfiguration = kubernetesConfiguration;
	}

	/** @see #layer */
	public EDistributionLayer getLayer() {
		return layer;
	}

	/** @see #addresses */
	public List<String> getAddresses() {
		// Read-only view, so callers cannot change the addresses of this configuration.
		return Collections.unmodifiableList(addresses);
	}

	/** @see #publicAddress */
	public String getPublicAddress() {
		return publicAddress;
	}

	/** @see #clientMode */
	public boolean isClientMode() {
		return clientMode;
	}

	/** @see #kubernetesConfiguration */
	public DistributionKubernetesConfiguration getKubernetesConfiguration() {
		return kubernetesConfiguration;
	}
}
