package com.melnevo.index.repository.artifactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.IExternalCredentialsProvider;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * A strategy for mapping a revision and branch to a timestamp.
 */
public enum ETimestampInterpretationFactory {
	/**
	 * Parses the revision as a date, using a given pattern.
	 */
	DATE {
		@Override
		protected ITimestampInterpretation createFromParameter(String parameter,
				IExternalCredentialsProvider externalCredentialsProvider, ICommitTree foreignCommitTree)
				throws RepositoryException {
			SimpleDateFormat format;
			try {
				// SimpleDateFormat rejects a malformed pattern here with IllegalArgumentException,
				// so bad configuration fails at creation rather than on the first revision.
				format = new SimpleDateFormat(parameter);
			} catch (IllegalArgumentException e) {
				throw new RepositoryException("Invalid date format '" + parameter + "': "
						+ e.getMessage(), e);
			}
			// The lambda captures one SimpleDateFormat instance; SimpleDateFormat is not
			// thread-safe, so this interpretation must not be called from several threads at once.
			return (revision, branch) -> {
				try {
					// parse(String) accepts a leading match and ignores trailing text, so
					// "2020-01-01xyz" parses with pattern "yyyy-MM-dd"; the time zone is the JVM
					// default unless the pattern contains one.
					return Optional.of(format.parse(revision).getTime());
				} catch (ParseException e) {
					// An unparsable revision yields an empty result instead of an exception, so
					// callers must handle Optional.empty().
					LOGGER.error("Could not parse date '" + revision + "': " + e.getMessage(), e);
					return Optional.empty();
				}
			};
		}
	},

	/**
	 * Interpret the revision as a timestamp.
	 */
	TIMESTAMP {
		@Override
		protected ITimestampInterpretation createFromParameter(String parameter,
				IExternalCredentialsProvider externalCredentialsProvider, ICommitTree foreignCommitTree)
				throws RepositoryException {
			long factor;
			// Only the exact lowercase strings "seconds" and "millis" are accepted; a null
			// parameter would throw NullPointerException from the switch.
			switch (parameter) {
			case TIMESTAMP_SECONDS:
				// Seconds are scaled to milliseconds, e.g. revision "1600000000" becomes
				// 1600000000000.
				factor = 1000;
				break;
			case TIMESTAMP_MILLIS:
				factor = 1;
				break;
			default:
				throw new RepositoryException("Invalid timestamp parameter '" + parameter + "'.");
			}
			return (revision, branch) -> {
				try {
					// The multiplication is not overflow-checked; a seconds value above
					// Long.MAX_VALUE / 1000 wraps around silently.
					return Optional.of(Long.parseLong(revision) * factor);
				} catch (NumberFormatException e) {
					LOGGER.error("Could not parse timestamp '" + revision + "': " + e.getMessage());
					return Optional.empty();
				}
			};
		}
	},

	/**
	 * Interpret the revision as an SVN revision.
	 */
	SVN {
		@Override
		protected ITimestampInterpretation createFromParameter(String parameter,
				IExternalCredentialsProvider externalCredentialsProvider, ICommitTree foreignCommitTree)
				throws RepositoryException {
			// For SVN and GIT the parameter is a credentials id, not a format; a missing id fails
			// here with RepositoryException.
			return new SvnTimestampInterpretation(resolveCredentials(parameter, externalCredentialsProvider));
		}
	},

	/**
	 * Interpret the revision as a Git revision.
	 */
	GIT {
		@Override
		protected ITimestampInterpretation createFromParameter(String parameter,
				IExternalCredentialsProvider externalCredentialsProvider, ICommitTree foreignCommitTree)
				throws RepositoryException {
			return new GitTimestampInterpretation(resolveCredentials(parameter, externalCredentialsProvider));
		}
	},

	/**
	 * Interpret the revision as a revision of another connector, resolved via the given foreign commit tree.
	 */
	CONNECTOR {
		@Override
		protected ITimestampInterpretation createFromParameter(String parameter,
				IExternalCredentialsProvider externalCredentialsProvider, ICommitTree foreignCommitTree) {
			// The parameter is the referenced connector id (see getReferencedConnectorId) and is
			// not used when building the interpretation.
			return new ConnectorRevisionInterpretation(foreignCommitTree);
		}
	};

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String TIMESTAMP_SECONDS = "seconds";

	private static final String TIMESTAMP_MILLIS = "millis";

	/**
	 * Creates the timestampInterpretation strategy
	 */
	public static ITimestampInterpretation createFromDescriptor(String descriptor,
			IExternalCredentialsProvider externalCredentialsProvider, ICommitTree foreignCommitTree)
			throws RepositoryException {
		// Every interpretation is wrapped so its timestamps are shifted forward by the decorator's
		// delay; the descriptor is split twice, once per helper.
		return new TimestampAdjustmentDecorator(determineInterpretation(descriptor)
				.createFromParameter(splitDescriptor(descriptor)[1], externalCredentialsProvider, foreignCommitTree));
	}

	private static ETimestampInterpretationFactory determineInterpretation(String descriptor)
			throws RepositoryException {
		// The kind before the first colon is matched case-insensitively against the constant
		// names, e.g. "git:myCreds" selects GIT.
		ETimestampInterpretationFactory factory = EnumUtils.valueOfIgnoreCase(ETimestampInterpretationFactory.class,
				splitDescriptor(descriptor)[0]);
		if (factory == null) {
			// throwInvalidException always throws, so a null factory is never returned.
			throwInvalidException(descriptor, "Unknown interpretation: '" + splitDescriptor(descriptor)[0] + "'");
		}
		return factory;
	}

	private static String[] splitDescriptor(String descriptor)
			throws RepositoryException {
		// The limit of 2 keeps later colons in the parameter, e.g. "date:HH:mm" gives kind "date"
		// and parameter "HH:mm".
		String[] parts = descriptor.split(":", 2);
		// A descriptor without any colon is rejected; "date:" is accepted with an empty parameter.
		if (parts.length < 2) {
			throwInvalidException(descriptor, "missing colon!");
		}
		return parts;
	}

	/**
	 * If the given configuration uses the {@link #CONNECTOR} timestamp interpretation scheme,
	 * then this will return the ID of the referenced connector.
	 */
	public static Optional<String> getReferencedConnectorId(String descriptor) throws RepositoryException {
		// This also validates the descriptor, so an unknown kind throws even when only the
		// connector id is asked for.
		if (determineInterpretation(descriptor) == CONNECTOR) {
			return Optional.of(splitDescriptor(descriptor)[1]);
		}
		return Optional.empty();
	}

	/**
	 * Creates the concrete timestamp interpretation from the parameter given after the colon
	 */
	protected abstract ITimestampInterpretation createFromParameter(String parameter,
			IExternalCredentialsProvider externalCredentialsProvider, ICommitTree foreignCommitTree)
			throws RepositoryException;

	/**
	 * Looks up and returns the credentials or throws an exception.
	 */
	static ExternalCredentials resolveCredentials(String credentialsId,
			IExternalCredentialsProvider externalCredentialsProvider) throws RepositoryException {
		try {
			// StorageException from the lookup is wrapped so callers only deal with
			// RepositoryException.
			ExternalCredentials credentials = externalCredentialsProvider.getExternalCredentials(credentialsId);
			if (credentials == null) {
				throw new RepositoryException("Credentials with id " + credentialsId + " not found!");
			}
			return credentials;
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	private static void throwInvalidException(String descriptor, String reason) throws RepositoryException {
		throw new RepositoryException("Invalid timestamp interpretation '" + descriptor + "': " + reason);
	}

	/**
	 * Interface for interpreting timestampInterpretation
	 */
	public interface ITimestampInterpretation {

		/**
		 * Returns the timestamp for the given revision. The branch may optionally be used by implementations.
		 */
		public Optional<Long> interpretTimestamp(String revision, String branch) throws RepositoryException;

		/**
		 * Implementations holding a repository or session override this; callers should close each
		 * interpretation when done.
		 */
		default void close() {
			// default does nothing
		}
	}
}
