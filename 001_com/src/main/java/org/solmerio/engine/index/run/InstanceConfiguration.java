package org.solmerio.engine.index.run;

import java.io.Serializable;
import java.util.Optional;

/** Settings of the instance that triggers may need, e.g. to name backups. */
public class InstanceConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the instance. */
	public final String instanceName;

	/** The prefix of the URLs of the instance. */
	public final String urlPrefix;

	/** The HTTP port, if HTTP is served. */
	public final Optional<Integer> httpPort;

	/** The HTTPS port, if HTTPS is served. */
	public final Optional<Integer> httpsPort;

	/** Constructor. */
	public InstanceConfiguration(String instanceName, String urlPrefix, Optional<Integer> httpPort,
			Optional<Integer> httpsPort) {
		this.instanceName = instanceName;
		this.urlPrefix = urlPrefix;
		// Nothing is checked. An empty port means that protocol is not served, and null arguments
		// are stored as given.
		this.httpPort = httpPort;
		this.httpsPort = httpsPort;
	}
}
