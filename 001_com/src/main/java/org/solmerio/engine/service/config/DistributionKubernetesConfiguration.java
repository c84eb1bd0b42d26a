package org.solmerio.engine.service.config;

/** Settings for finding the other nodes of a distributed server in Kubernetes. */
public class DistributionKubernetesConfiguration {

	/** Whether nodes are discovered through Kubernetes. */
	private final boolean enabled;

	/** The Kubernetes namespace. */
	private final String namespace;

	/** The name of the Kubernetes service of the nodes. */
	private final String serviceName;

	/** The name of the label that marks the nodes. */
	private final String serviceLabelName;

	/** The value of the label that marks the nodes. */
	private final String serviceLabelValue;

	/** Constructor. */
	public DistributionKubernetesConfiguration(boolean enabled, String namespace, String serviceName,
			String serviceLabelName, String serviceLabelValue) {
		// Nothing is checked. When enabled is false, the remaining fields may be null or empty and
		// are still returned as given.
		this.enabled = enabled;
		this.namespace = namespace;
		this.serviceName = serviceName;
		this.serviceLabelName = serviceLabelName;
		this.serviceLabelValue = serviceLabelValue;
	}

	/** @see #enabled */
	public boolean isEnabled() {
		return enabled;
	}

	/** @see #namespace */
	public String getNamespace() {
		return namespace;
	}

	/** @see #serviceName */
	public String getServiceName() {
		return serviceName;
	}

	/** @see #serviceLabelName */
	public String getServiceLabelName() {
		// The label name and the label value are stored separately; neither is checked against the
		// other.
		return serviceLabelName;
	}

	/** @see #serviceLabelValue */
	public String getServiceLabelValue() {
		return serviceLabelValue;
	}
}
