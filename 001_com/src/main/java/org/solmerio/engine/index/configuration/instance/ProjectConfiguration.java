package org.solmerio.engine.index.configuration.instance;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * The configuration of a project: its ID and name, the analysis profile it uses (by name, and the
 * copy the project was created with), its parent project and its connectors.
 */
public class ProjectConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The readable name. */
	private final String name;

	/** The ID. */
	private final String id;

	/** The name of the analysis profile. */
	private final String analysisProfileName;

	/** The analysis profile as it was when the project was configured; may be {@code null}. */
	private AnalysisProfile embeddedProfile;

	/** The metric threshold configuration of the project; {@code null} to use the default. */
	private MetricThresholdConfiguration metricThresholdConfiguration;

	/** The ID of the parent project; {@code null} for projects without parent. */
	private String parentProjectId;

	/** The connectors. */
	private final List<ConnectorConfiguration> connectors = new ArrayList<>();

	/** Constructor. */
	public ProjectConfiguration(String name, String id, String analysisProfileName) {
		// Name, ID and profile name are fixed here; the embedded profile, thresholds and parent
		// are set later and may stay null.
		this.name = name;
		this.id = id;
		this.analysisProfileName = analysisProfileName;
	}

	/** @see #name */
	public String getName() {
		return name;
	}

	/** @see #id */
	public String getId() {
		return id;
	}

	/** @see #analysisProfileName */
	public String getAnalysisProfileName() {
		return analysisProfileName;
	}

	/** @see #embeddedProfile */
	public AnalysisProfile getEmbeddedProfile() {
		return embeddedProfile;
	}

	/** @see #embeddedProfile */
	public void setEmbeddedProfile(AnalysisProfile embeddedProfile) {
		this.embeddedProfile = embeddedProfile;
	}

	/** @see #metricThresholdConfiguration */
	public MetricThresholdConfiguration getMetricThresholdConfiguration() {
		return metricThresholdConfiguration;
	}

	/** @see #metricThresholdConfiguration */
	public void setMetricThresholdConfiguration(MetricThresholdConfiguration metricThresholdConfiguration) {
		this.metricThresholdConfiguration = metricThresholdConfiguration;
	}

	/** @see #parentProjectId */
	public String getParentProjectId() {
		return parentProjectId;
	}

	/** @see #parentProjectId */
	public void setParentProjectId(String parentProjectId) {
		this.parentProjectId = parentProjectId;
	}

	/** Adds a connector. */
	public void addConnector(ConnectorConfiguration connector) {
		connectors.add(connector);
	}

	/** @see #connectors */
	public UnmodifiableList<ConnectorConfiguration> getConnectors() {
		// Callers cannot change connectors through the returned list; additions go through
		// addConnector.
		return CollectionUtils.asUnmodifiable(connectors);
	}

	/** Returns the connectors of the given type (readable name). */
	public List<ConnectorConfiguration> getConnectorsByName(String type) {
		// Matches on exact, case-sensitive equality with the connector's type. A null type throws
		// NullPointerException, while a connector with a null type simply does not match.
		return CollectionUtils.filter(connectors, connector -> type.equals(connector.getType()));
	}

	@Override
	public String toString() {
		// Example: name "Core" with ID "core" gives "Core (core)".
		return name + " (" + id + ")";
	}
}
