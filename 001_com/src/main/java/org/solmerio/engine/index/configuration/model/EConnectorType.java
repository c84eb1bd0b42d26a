package org.solmerio.engine.index.configuration.model;

/** Kinds of connectors of a project. */
public enum EConnectorType {

	/** Connector to a source code repository. */
	REPOSITORY,

	/** Connector to an issue tracker. */
	ISSUE_TRACKER;
}
