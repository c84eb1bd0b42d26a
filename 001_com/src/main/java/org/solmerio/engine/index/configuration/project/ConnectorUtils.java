package org.solmerio.engine.index.configuration.project;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Optional;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.persistence.store.StorageException;

/** Turns connector configurations into initialized connector descriptors. */
public class ConnectorUtils {

	/**
	 * Creates the descriptor of the connector's type, sets its options from the configuration and
	 * initializes it (which may read its options, e.g. the account). An option the configuration leaves
	 * out gets the descriptor's default value, as the project's form would have sent it.
	 */
	public static ConnectorDescriptorBase loadConnector(ConnectorConfiguration configuration,
			ConfigurationInitializationContext context, String projectId) throws ProjectConfigurationException {
		// The descriptor class is chosen by the configuration's type string.
		ConnectorDescriptorBase descriptor = ConfigRegistry.getInstance().createConnectorDescriptor(configuration.getType());
		for (String optionName : configuration.getOptionNames()) {
			ConfigOptionDescriptorBase option = descriptor.getOptionByName(optionName);
			// An option unknown to the descriptor fails the whole load instead of being skipped.
			if (option == null) {
				throw new ProjectConfigurationException("Connector " + configuration.getType() + " of project "
						+ projectId + " has no option " + optionName);
			}
			// setValue may throw for a value the option cannot parse.
			option.setValue(configuration.getOptionValue(optionName));
		}
		for (ConfigOptionDescriptorBase option : descriptor.getOptions()) {
			// This writes defaults into the passed configuration itself, so the caller's
			// configuration changes after this call.
			if (configuration.getOptionValue(option.getName()) == null && option.getDefaultValue() != null) {
				configuration.setOptionValue(option.getName(), option.getDefaultValue());
			}
		}
		// Must come after the options are set, because initialization may read them, such as the
		// account.
		descriptor.init(context);
		return descriptor;
	}

	/** Validates the connector; a validation error becomes a {@link ProjectConfigurationException}. */
	public static void validateConnector(ConnectorDescriptorBase descriptor) throws ProjectConfigurationException {
		try {
			descriptor.validate();
		} catch (ConnectorValidationException e) {
			// The descriptor's type name is added so the message shows which connector failed.
			throw new ProjectConfigurationException("Invalid connector " + descriptor.getTypeName() + ": "
					+ e.getMessage(), e);
		}
	}

	/**
	 * Loads the (first) connector of the given issue tracker of the stored configuration of the
	 * project; throws if the project has none.
	 */
	public static ConnectorDescriptorBase loadIssueTrackerConnectorFromStorage(String projectId, IndexLayer indexLayer,
			EIssueTracker issueTracker) throws StorageException, ProjectConfigurationException {
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectId,
				indexLayer);
		for (ConnectorConfiguration connector : projectConfiguration.getConnectors()) {
			// Matched by readable name. Only the first connector of that tracker is loaded; later
			// ones are ignored.
			if (issueTracker.getReadableName().equals(connector.getType())) {
				return loadConnector(connector, new ConfigurationInitializationContext(indexLayer, Optional.empty(),
						ConfigurationInitializationContext.EInitializationReason.OTHER), projectId);
			}
		}
		throw new ProjectConfigurationException(
				"Project " + projectId + " has no connector of type " + issueTracker.getReadableName());
	}

	/**
	 * Returns the time (milliseconds since the epoch, UTC) of a date given as ISO date-time (e.g.
	 * "2020-01-31T10:00:00+01:00") or as date ("2020-01-31"); empty if the text is neither.
	 */
	public static Optional<Long> getTimestampForDate(String date) {
		if (date == null) {
			return Optional.empty();
		}
		String trimmed = date.trim();
		// Date-time is tried first; a plain date fails that parse and falls through to LocalDate.
		Optional<Long> dateTime = parseDateTime(trimmed);
		if (dateTime.isPresent()) {
			return dateTime;
		}
		try {
			// A plain date counts as midnight UTC, not midnight in the server's zone.
			return Optional.of(LocalDate.parse(trimmed).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli());
		} catch (DateTimeParseException e) {
			return Optional.empty();
		}
	}

	/** Returns the time of an ISO date-time with offset; empty if the text is none. */
	private static Optional<Long> parseDateTime(String dateTime) {
		try {
			// Needs an offset. A time at 10:00 with offset +01:00 gives 09:00 UTC. A date-time
			// without an offset fails here and also as a date, so the result is empty.
			return Optional.of(OffsetDateTime.parse(dateTime).toInstant().toEpochMilli());
		} catch (DateTimeParseException e) {
			return Optional.empty();
		}
	}
}
