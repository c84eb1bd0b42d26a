package org.solmerio.engine.service.config;

/** Settings for storing the data in a Cassandra cluster. */
public class CassandraConfiguration {

	/** Consistency levels of reads and writes. */
	public enum EConsistency {

		/** One replica answers. */
		ONE,

		/** A majority of the replicas answers. */
		QUORUM,

		/** A majority of the replicas in the local data center answers. */
		LOCAL_QUORUM,

		/** All replicas answer. */
		ALL
	}

	/** Where the timestamps of writes are created. */
	public enum ETimestampGenerator {

		/** On the server. */
		SERVER_SIDE,

		/** On the client, with timestamps that increase per client. */
		CLIENT_SIDE
	}

	/** The host to connect to. */
	private final String host;

	/** The keyspace. */
	private final String keyspace;

	/** The user name. */
	private final String username;

	/** The replication factor of the keyspace. */
	private final int replicationFactor;

	/** The consistency of reads. */
	private final EConsistency readConsistency;

	/** The consistency of writes. */
	private final EConsistency writeConsistency;

	/** The timestamp generator. */
	private final ETimestampGenerator timestampGenerator;

	/** Constructor. */
	public CassandraConfiguration(String host, String keyspace, String username, int replicationFactor,
			EConsistency readConsistency, EConsistency writeConsistency, ETimestampGenerator timestampGenerator) {
		// None of the values are checked here; a null host or a replication factor of 0 is stored
		// as given.
		this.host = host;
		this.keyspace = keyspace;
		this.username = username;
		// For QUORUM, a majority of the replicas is floor(factor / 2) + 1. For example, 2 of 3, so
		// one replica may be down.
		this.replicationFactor = replicationFactor;
		this.readConsistency = readConsistency;
		// The read and write consistencies are independent; for example, ONE for reads with ALL
		// for writes is accepted.
		this.writeConsistency = writeConsistency;
		this.timestampGenerator = timestampGenerator;
	}

	/** @see #host */
	public String getHost() {
		return host;
	}

	/** @see #keyspace */
	public String getKeyspace() {
		return keyspace;
	}

	/** @see #username */
	public String getUsername() {
		return username;
	}

	/** @see #replicationFactor */
	public int getReplicationFactor() {
		return replicationFactor;
	}

	/** @see #readConsistency */
	public EConsistency getReadConsistency() {
		return readConsistency;
	}

	/** @see #writeConsistency */
	public EConsistency getWriteConsistency() {
		return writeConsistency;
	}

	/** @see #timestampGenerator */
	public ETimestampGenerator getTimestampGenerator() {
		return timestampGenerator;
	}
}
