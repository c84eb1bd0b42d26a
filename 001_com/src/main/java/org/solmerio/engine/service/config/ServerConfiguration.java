package org.solmerio.engine.service.config;

/** The configuration of a server: database, distribution, workers and the service layer. */
public class ServerConfiguration {

	/** Log levels of the service log. */
	public enum EServiceLogLevel {

		/** No service calls are logged. */
		OFF,

		/** Failed service calls are logged. */
		ERRORS,

		/** All service calls are logged. */
		ALL
	}

	/** The database settings. */
	private final DatabaseConfiguration databaseConfiguration;

	/** The distribution settings. */
	private final DistributionConfiguration distributionConfiguration;

	/** The number of workers. */
	private final int numWorkers;

	/** The host name the service layer binds to. */
	private final String bindHostname;

	/** The prefix of all service URLs. */
	private final String urlPrefix;

	/** The HTTP port or a value less than 1 if HTTP is disabled. */
	private final int httpPort;

	/** The HTTPS port or a value less than 1 if HTTPS is disabled. */
	private final int httpsPort;

	/** The path of the key store holding the HTTPS certificate. */
	private final String keyStorePath;

	/** The alias of the HTTPS certificate in the key store. */
	private final String certificateAlias;

	/** The level of the service log. */
	private final EServiceLogLevel serviceLogLevel;

	/** Whether the service log names the calling users. */
	private final boolean serviceLogIncludeUsers;

	/** Constructor. */
	public ServerConfiguration(DatabaseConfiguration databaseConfiguration,
			DistributionConfiguration distributionConfiguration, int numWorkers, String bindHostname,
			String urlPrefix, int httpPort, int httpsPort, String keyStorePath, String certificateAlias,
			EServiceLogLevel serviceLogLevel, boolean serviceLogIncludeUsers) {
		// No value is validated; numWorkers may be 0 or negative. The nested configurations are
		// stored as references, not copies.
		this.databaseConfiguration = databaseConfiguration;
		this.distributionConfiguration = distributionConfiguration;
		this.numWorkers = numWorkers;
		this.bindHostname = bindHostname;
		this.urlPrefix = urlPrefix;
		this.httpPort = httpPort;
		this.httpsPort = httpsPort;
		this.keyStorePath = keyStorePath;
		this.certificateAlias = certificateAlias;
		this.serviceLogLevel = serviceLogLevel;
		this.serviceLogIncludeUsers = serviceLogIncludeUsers;
	}

	/** @see #databaseConfiguration */
	public DatabaseConfiguration getDatabaseConfiguration() {
		return databaseConfiguration;
	}

	/** @see #distributionConfiguration */
	public DistributionConfiguration getDistributionConfiguration() {
		return distributionConfiguration;
	}

	/** @see #numWorkers */
	public int getNumWorkers() {
		return numWorkers;
	}

	/** @see #bindHostname */
	public String getBindHostname() {
		return bindHostname;
	}

	/** @see #urlPrefix */
	public String getUrlPrefix() {
		return urlPrefix;
	}

	/** Returns whether HTTP is enabled. */
	public boolean isHttpConfigured() {
		// Both 0 and negative values mean disabled, so a port of 0 can never ask for a port chosen
		// by the system.
		return httpPort > 0;
	}

	/** @see #httpPort */
	public int getHttpPort() {
		// Returns the raw value even when HTTP is disabled, for example 0 or -1, so check
		// isHttpConfigured first.
		return httpPort;
	}

	/** Returns whether HTTPS is enabled. */
	public boolean isHttpsConfigured() {
		// HTTP and HTTPS are independent; both or neither may be enabled, since nothing here
		// requires at least one of them.
		return httpsPort > 0;
	}

	/** @see #httpsPort */
	public int getHttpsPort() {
		// As with the HTTP port, a disabled port is returned as stored, so check isHttpsConfigured
		// first.
		return httpsPort;
	}

	/** @see #keyStorePath */
	public String getKeyStorePath() {
		// Stored without checks, so it may be null even when HTTPS is configured.
		return keyStorePath;
	}

	/** @see #certificateAlias */
	public String getCertificateAlias() {
		return certificateAlias;
	}

	/** @see #serviceLogLevel */
	public EServiceLogLevel getServiceLogLevel() {
		return serviceLogLevel;
	}

	/** @see #serviceLogIncludeUsers */
	public boolean isServiceLogIncludeUsers() {
		return serviceLogIncludeUsers;
	}
}
