package com.melnevo.index;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.project.ProjectSetup;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.TriggerBase;
import org.solmerio.engine.index.option.OptionIndexBase;
import org.solmerio.engine.index.option.OptionRegistryBase;
import org.solmerio.engine.index.option.ScheduleOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ESchedulerCommand;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.SubjectRoleAssignments;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoReport;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.index.architecture.external.ArchitectureUploadInfo;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadChangeRetriever;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;
import com.melnevo.index.backup.StatusReportingTriggerBase;
import com.melnevo.index.blacklisting.EFindingBlacklistUpdateType;
import com.melnevo.index.blacklisting.FindingBlacklistChangeRetriever;
import com.melnevo.index.blacklisting.FindingBlacklistCommit;
import com.melnevo.index.blacklisting.FindingBlacklistEvent;
import com.melnevo.index.blacklisting.FindingBlacklistStagingIndex;
import com.melnevo.index.external.LateExternalUploadScheduleOption;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.input.IntegrateImportedAnalysisResultsTrigger;
import com.melnevo.index.notifications.InvalidNotificationRuleException;
import com.melnevo.index.notifications.findings.FindingsNotificationRuleIndex;
import com.melnevo.index.notifications.findings.FindingsNotificationRules;
import com.melnevo.index.notifications.metrics.MetricNotificationRuleIndex;
import com.melnevo.index.notifications.metrics.MetricNotificationRules;
import com.melnevo.index.notifications.project.ProjectNotificationRule;
import com.melnevo.index.notifications.project.ProjectNotificationRuleIndex;
import com.melnevo.index.notifications.project.ProjectNotificationRules;
import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;
import com.melnevo.index.option.UserOptionIndex;
import com.melnevo.index.option.UserOptionRegistry;
import com.melnevo.index.precommit.PreCommitUploadChangeRetriever;
import com.melnevo.index.precommit.PreCommitUploadCommit;
import com.melnevo.index.precommit.PreCommitUploadStagingIndex;
import com.melnevo.index.reviews.ElementReviewChangeRetriever;
import com.melnevo.index.reviews.ElementReviewCommit;
import com.melnevo.index.reviews.ElementReviewCommit.EReviewStatus;
import com.melnevo.index.reviews.ElementReviewUploadIndex;

/**
 * Takes the requests of a running server, one a line, and logs the answer of each. The requests:
 * <ul>
 * <li>{@code option server <name>[/<selector>] <json>}, {@code option project <project> <name> <json>},
 * {@code option user <user> <name> <json>}: stores an option (given by the names of its fields and
 * {@code @JsonProperty}s) and reloads the scheduler;</li>
 * <li>{@code run <trigger class> <project or -> [<parameter>]}: schedules a job; for a
 * {@link StatusReportingTriggerBase} the parameter is the JSON of the job's options, from which
 * the trigger's status is built and stored under a new id, which becomes the parameter; for another
 * processor class of the project's analysis (e.g. a change retriever) asks the analysis to run it now;</li>
 * <li>{@code upload <project> <partition> <format> <revision, timestamp or branch:timestamp> <file>...}:
 * stores the report files in a session of the project and schedules their integration (with the
 * late-upload option set, an upload older than its threshold is left to the option's schedule);</li>
 * <li>{@code blacklist <project> <branch> <json>}, {@code precommit <project> <user> <base commit> <changes>},
 * {@code review <project> <branch> <user> <status> <path>}, {@code architecture <project> <branch> <json>}:
 * stages a blacklisting, a pre-commit upload, a review of a file or an architecture upload for the
 * project's analysis, as the pages do, and requests the change retriever that reads it;</li>
 * <li>{@code account <json>}, {@code user <json>}, {@code group <json>}, {@code roles <json>}: stores an
 * account, a user, a group with its members or the role assignments of a user or group;</li>
 * <li>{@code rules findings|metric|project <user> <json>}: stores the user's notification rules of the kind.</li>
 * </ul>
 * A request that cannot be taken is logged with its reason.
 */
public class ServerRequests {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Name of the status constructor parameter that takes the new status id. */
	private static final String STATUS_ID_PROPERTY = "id";

	/** Reads options and job options by their fields and {@code @JsonProperty}s. */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
			.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

	/** Access to the stored data. */
	private final IndexLayer indexLayer;

	/** Loads the trigger classes. */
	private final SpecificationLoader specificationLoader;

	/** The name of this instance, given to statuses that name their instance. */
	private final String instanceName;

	/** Constructor. */
	public ServerRequests(IndexLayer indexLayer, SpecificationLoader specificationLoader, String instanceName) {
		this.indexLayer = indexLayer;
		this.specificationLoader = specificationLoader;
		this.instanceName = instanceName;
	}

	/** Takes the requests of the stream, one a line, until it ends. */
	public void readRequests(InputStream input) throws IOException {
		// Requests are read as UTF-8, whatever the platform encoding.
		BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.trim().isEmpty()) {
				continue;
			}
			try {
				LOGGER.info(take(line.trim()));
			} catch (RequestException | StorageException | IOException | RuntimeException | AssertionError e) {
				LOGGER.error("Request not taken: " + line.trim() + ": " + e.getMessage());
			}
		}
	}

	/** Takes one request and returns its answer. */
	private String take(String request) throws RequestException, StorageException, IOException {
		// Splits off the first word only, so the arguments keep their own whitespace, e.g. the
		// JSON.
		String[] words = request.split("\\s+", 2);
		String arguments = words.length > 1 ? words[1] : "";
		switch (words[0]) {
		case "option":
			return storeOption(arguments);
		case "run":
			return runJob(arguments);
		case "upload":
			return upload(arguments);
		case "blacklist":
			return blacklist(arguments);
		case "precommit":
			return uploadPreCommit(arguments);
		case "review":
			return review(arguments);
		case "architecture":
			return uploadArchitectures(arguments);
		case "account":
			return storeAccount(arguments);
		case "user":
			return storeUser(arguments);
		case "group":
			return storeGroup(arguments);
		case "roles":
			return storeRoles(arguments);
		case "rules":
			return storeRules(arguments);
		default:
			throw new RequestException("Unknown request " + words[0]
					+ "; known are option, run, upload, blacklist, precommit, review, architecture, account, user, group, roles and rules.");
		}
	}

	/** Stores an option and reloads the scheduler. */
	private String storeOption(String arguments) throws RequestException, StorageException {
		// For "server smtp {...}" the words are server, the name and the JSON. For project and
		// user scope the second word is the project or user and the third holds name and JSON.
		String[] words = split(arguments, 3, "option server|project <project>|user <user> <name>[/<selector>] <json>");
		OptionRegistryBase registry;
		OptionIndexBase index;
		String category;
		// Joining the name and JSON back together lets all three scopes share the one name/JSON
		// split below.
		String rest = words[1] + " " + words[2];
		switch (words[0]) {
		case "server":
			registry = ServerOptionRegistry.getInstance();
			index = indexLayer.openGlobalIndex(ServerOptionIndex.class);
			category = ServerOptionRegistry.SERVER_OPTION_CATEGORY;
			break;
		case "project":
			registry = ProjectOptionRegistry.getInstance();
			index = indexLayer.openNonHistorizedProjectIndex(ProjectOptionIndex.class, getProject(words[1]));
			category = ProjectOptionIndex.PROJECT_OPTION_CATEGORY;
			rest = words[2];
			break;
		case "user":
			registry = UserOptionRegistry.getInstance();
			index = indexLayer.openGlobalIndex(UserOptionIndex.class);
			// For user options the user name serves as the category.
			category = words[1];
			rest = words[2];
			break;
		default:
			throw new RequestException("Unknown option scope " + words[0] + "; known are server, project and user.");
		}
		String[] nameAndJson = split(rest, 2, "<name>[/<selector>] <json>");
		Pair<String, String> nameAndSelector = OptionRegistryBase.extractOptionNameAndSelector(nameAndJson[0]);
		OptionRegistryBase.OptionDescriptor descriptor = registry.getOptionDescriptor(nameAndSelector.getFirst());
		if (descriptor == null) {
			throw new RequestException("Unknown option " + nameAndSelector.getFirst());
		}
		// Hidden descriptors are refused only in the server registry.
		if (registry == ServerOptionRegistry.getInstance() && descriptor.isHidden()) {
			throw new RequestException("Option " + descriptor.getName() + " is hidden (e.g. not licensed).");
		}
		IOption option = readJson(nameAndJson[1], descriptor.getOptionClass());
		// validate returns null for a valid option, else the reason.
		String invalid = option.validate();
		if (invalid != null) {
			throw new RequestException("Invalid option " + descriptor.getName() + ": " + invalid);
		}
		registry.putOption(category, descriptor.getName(), nameAndSelector.getSecond(), option, index);
		// Sent after storing, so that the scheduler reads the new option.
		SchedulerCommunicator.sendSchedulerCommand(indexLayer.getMessageBroker(), ESchedulerCommand.RELOAD, null);
		return "Stored option " + OptionRegistryBase.getKey(category, descriptor.getName(), nameAndSelector.getSecond())
				+ "; the scheduler reloads.";
	}

	/** Schedules a job. */
	private String runJob(String arguments) throws RequestException, StorageException {
		String[] words = split(arguments, 2, "run <trigger class> <project or -> [<parameter>]");
		Class<?> triggerClass;
		try {
			triggerClass = specificationLoader.loadProcessorClass(words[0]);
		} catch (ClassNotFoundException e) {
			throw new RequestException("Unknown trigger " + words[0]);
		}
		// Splits at the first whitespace only, so a JSON parameter keeps its spaces.
		String[] projectAndParameter = words[1].split("\\s+", 2);
		// Any processor that is no trigger is run through the project's analysis, which needs a
		// real project; "-" is allowed only for triggers.
		if (!TriggerBase.class.isAssignableFrom(triggerClass)) {
			return requestProcessorRun(getProject(projectAndParameter[0]), triggerClass.getName());
		}
		// Checked for triggers only; processors run through the analysis skip it.
		checkNotScheduledByHiddenOption(triggerClass);
		String project = null;
		// "-" stands for a job without a project.
		if (!"-".equals(projectAndParameter[0])) {
			project = getProject(projectAndParameter[0]);
		}
		String parameter = projectAndParameter.length > 1 ? projectAndParameter[1] : null;
		if (StatusReportingTriggerBase.class.isAssignableFrom(triggerClass)) {
			// For status-reporting triggers the JSON parameter is replaced by the id of the stored
			// status.
			parameter = storeStatus(triggerClass, parameter);
		}
		JobDescriptor job = new JobDescriptor(project, triggerClass, null, parameter);
		SchedulerCommunicator.scheduleExternalJob(indexLayer, job);
		return "Scheduled job " + job;
	}

	/**
	 * Asks the analysis of the project to run each of its processors of the class now (through the
	 * scheduler's trigger channel), as a repository notification does: a change retriever then
	 * retrieves the changes and their commits are analysed.
	 */
	private String requestProcessorRun(String projectId, String processorClassName)
			throws RequestException, StorageException {
		ProjectSetup setup = indexLayer.openRawProjectStorageSystem(projectId).openProjectIndex(MetaIndex.class, null)
				.getValue(ProjectSetup.class);
		List<String> names = new ArrayList<>();
		// A project without a stored setup has no processors, which leads to the failure below.
		if (setup != null) {
			setup.getTriggers().forEach((name, trigger) -> {
				// Triggers are matched by class name, so every trigger of the project with that
				// processor class is run.
				if (trigger.getProcessorClassName().equals(processorClassName)) {
					names.add(name);
				}
			});
		}
		if (names.isEmpty()) {
			throw new RequestException("Project " + projectId + " has no processor " + processorClassName);
		}
		for (String name : names) {
			SchedulerCommunicator.scheduleExternallyStartedTrigger(indexLayer, projectId, name);
		}
		return "Requested the run of " + names + " of project " + projectId;
	}

	/**
	 * Refuses a trigger that runs by the schedule of a hidden server option (e.g. one that is not
	 * licensed): like the scheduler, no request runs it.
	 */
	private static void checkNotScheduledByHiddenOption(Class<?> triggerClass) throws RequestException {
		for (OptionRegistryBase.OptionDescriptor descriptor : ServerOptionRegistry.getInstance().getOptionDescriptors()) {
			// getFields gives the public fields, inherited ones included; schedules on non-public
			// fields are not seen.
			for (Field field : descriptor.getOptionClass().getFields()) {
				ScheduleOption schedule = field.getAnnotation(ScheduleOption.class);
				if (descriptor.isHidden() && schedule != null && schedule.triggerClass() == triggerClass) {
					throw new RequestException(triggerClass.getName() + " runs by the schedule of option "
							+ descriptor.getName() + ", which is hidden (e.g. not licensed).");
				}
			}
		}
	}

	/**
	 * Builds the status of a {@link StatusReportingTriggerBase} from the JSON of its options, stores
	 * it in the trigger's status index under a new id and returns the id. The status is built by
	 * its constructor: the parameter named {@value #STATUS_ID_PROPERTY} takes the id, other text
	 * parameters the name of this instance, and the remaining one the options.
	 */
	@SuppressWarnings("unchecked")
	private String storeStatus(Class<?> triggerClass, String optionsJson) throws RequestException, StorageException {
		if (optionsJson == null) {
			throw new RequestException(triggerClass.getName() + " needs the JSON of its options as parameter.");
		}
		Type[] statusAndIndex = getStatusTypes(triggerClass);
		Class<?> statusClass = (Class<?>) statusAndIndex[0];
		// Takes the constructor with the most parameters. With a tie, which one is taken depends
		// on the order of getConstructors, which is unspecified.
		Constructor<?> constructor = Arrays.stream(statusClass.getConstructors())
				.max((first, second) -> first.getParameterCount() - second.getParameterCount())
				.orElseThrow(() -> new RequestException(statusClass.getName() + " has no public constructor."));
		String id = UUID.randomUUID().toString();
		Object[] arguments = new Object[constructor.getParameterCount()];
		for (int i = 0; i < arguments.length; i++) {
			Parameter parameter = constructor.getParameters()[i];
			JsonProperty property = parameter.getAnnotation(JsonProperty.class);
			// Only a parameter marked @JsonProperty("id") takes the id. Every other String takes
			// the instance name, and every other parameter is read from the same options JSON.
			if (property != null && STATUS_ID_PROPERTY.equals(property.value())) {
				arguments[i] = id;
			} else if (parameter.getType() == String.class) {
				arguments[i] = instanceName;
			} else {
				arguments[i] = readJson(optionsJson, parameter.getType());
			}
		}
		Serializable status;
		try {
			// A class that is not Serializable makes this cast fail; the reader then logs the
			// request as not taken.
			status = (Serializable) constructor.newInstance(arguments);
		} catch (ReflectiveOperationException e) {
			throw new RequestException("Cannot create the status of " + triggerClass.getName() + ": " + e.getMessage());
		}
		((ValueIndexBase<Serializable>) indexLayer.openGlobalIndex((Class<?>) statusAndIndex[1])).setValue(id, status);
		return id;
	}

	/** Returns the status and status index types of a {@link StatusReportingTriggerBase}. */
	private static Type[] getStatusTypes(Class<?> triggerClass) {
		// Walks up the generic superclasses to StatusReportingTriggerBase<S, I> and returns [S,
		// I]. It ends only for subclasses, which runJob has checked.
		Type type = triggerClass.getGenericSuperclass();
		while (!(type instanceof ParameterizedType)
				|| ((ParameterizedType) type).getRawType() != StatusReportingTriggerBase.class) {
			type = ((Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type))
					.getGenericSuperclass();
		}
		return ((ParameterizedType) type).getActualTypeArguments();
	}

	/**
	 * Stores the report files in a new session of the project at the given commit (or the first
	 * millisecond after it without a session) and schedules their integration, unless the late-upload
	 * option leaves it to {@link com.melnevo.index.external.DelayedExternalUploadIntegrationTrigger}
	 * (its schedule is set and the commit is older than its age threshold) or the session is scheduled
	 * already.
	 */
	private String upload(String arguments) throws RequestException, StorageException, IOException {
		String usage = "upload <project> <partition> <format> <revision, timestamp or branch:timestamp> <file>...";
		// Five words, the last holding all file paths.
		String[] words = split(arguments, 5, usage);
		String project = getProject(words[0]);
		EReportFormat format;
		try {
			format = EReportFormat.valueOf(words[2].toUpperCase());
		} catch (IllegalArgumentException e) {
			throw new RequestException("Unknown report format " + words[2]);
		}
		CommitDescriptor commit = getCommit(project, words[3]);
		ExternalAnalysisImportInfoReport.Builder report = new ExternalAnalysisImportInfoReport.Builder("", format);
		for (String path : words[4].split("\\s+")) {
			report.addReport(readFile(path));
		}
		ExternalAnalysisImportSessionIndex sessionIndex = indexLayer
				.openNonHistorizedProjectIndex(ExternalAnalysisImportSessionIndex.class, project);
		// The index keeps one session per commit, so a further upload goes a millisecond after the last.
		while (sessionIndex.getSessionIdByCommit(commit) != null) {
			commit = new CommitDescriptor(commit.getBranchName(), commit.getTimestamp() + 1);
		}
		ExternalAnalysisSessionInfo session = sessionIndex.createSessionInfoForCommit(commit, "server",
				"Upload of " + format + " reports", words[1], false);
		sessionIndex.insertImportInfos(session, new ExternalAnalysisImportInfos(report.build()));
		// Marked committed before it is stored, so the stored session is complete.
		session.setCommitted();
		sessionIndex.setSessionInfo(session.getSessionId(), session);
		String answer = "Uploaded " + format + " reports to partition " + words[1] + " of " + project;
		ServerOptionIndex optionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);
		// Late means a schedule is set and the commit is older than the threshold in minutes. With
		// 60 the commit must be before now minus 3,600,000 ms. The possibly shifted commit is
		// checked.
		if (!StringUtils.isEmpty(LateExternalUploadScheduleOption.getUploadSchedule(optionIndex))
				&& commit.getTimestamp() < System.currentTimeMillis()
						- TimeUnit.MINUTES.toMillis(LateExternalUploadScheduleOption.getAgeThreshold(optionIndex))) {
			return answer + "; late upload, integrated at the next run of the late-upload schedule";
		}
		// Returns false when the session is scheduled already; no second job is scheduled then.
		if (!sessionIndex.markSessionAsScheduled(session)) {
			return answer + "; its integration is scheduled already";
		}
		JobDescriptor job = new JobDescriptor(project, IntegrateImportedAnalysisResultsTrigger.class, commit,
				"Integrate session " + session.getSessionId());
		SchedulerCommunicator.scheduleExternalJob(indexLayer, job);
		return answer + "; scheduled job " + job;
	}

	/** Stores an account ({@link ExternalCredentials}: name, URI, user name, password), as the accounts page does. */
	private String storeAccount(String json) throws RequestException, StorageException {
		// Jackson fills an object built here, since it cannot create this class itself.
		ExternalCredentials account = readJsonInto(json, new ExternalCredentials(null, null));
		requireName(account.credentialsName, "credentialsName");
		indexLayer.openGlobalIndex(ExternalCredentialsIndex.class).setExternalCredentials(account);
		return "Stored account " + account;
	}

	/** Stores a user ({@link User}: name, e-mail address, groups, ...), as the user administration does. */
	private String storeUser(String json) throws RequestException, StorageException {
		User user = readJson(json, User.class);
		requireName(user.getUsername(), "username");
		indexLayer.openGlobalIndex(UserIndex.class).setValue(user.getUsername(), user);
		return "Stored user " + user;
	}

	/** Stores a group with its members ({@link UserGroup}), as the user administration does. */
	private String storeGroup(String json) throws RequestException, StorageException {
		UserGroup group = readJson(json, UserGroup.class);
		requireName(group.getName(), "name");
		indexLayer.openGlobalIndex(UserGroupIndex.class).setGroup(group);
		return "Stored group " + group + " with members " + group.getUserNames();
	}

	/**
	 * Stores the role assignments of a user or group ({@link SubjectRoleAssignments}: global roles, project roles on
	 * all or single projects, ...), as the user administration does.
	 */
	private String storeRoles(String json) throws RequestException, StorageException {
		SubjectRoleAssignments assignments = readJsonInto(json, new SubjectRoleAssignments(null, null));
		if (assignments.getSubjectType() == null) {
			throw new RequestException("Role assignments need a subjectType (USER or GROUP).");
		}
		requireName(assignments.getSubjectId(), "subjectId");
		indexLayer.openGlobalIndex(PermissionIndex.class).setRoleAssignments(assignments);
		return "Stored the role assignments of " + assignments.getSubjectType() + " " + assignments.getSubjectId();
	}

	/**
	 * Stores a user's notification rules of a kind (findings, metric or project), as the notification page does; the
	 * rules' own checks apply.
	 */
	private String storeRules(String arguments) throws RequestException, StorageException {
		String[] words = split(arguments, 3, "rules findings|metric|project <user> <json>");
		switch (words[0]) {
		case "findings":
			// Findings and metric rules are stored without a check in this method.
			indexLayer.openGlobalIndex(FindingsNotificationRuleIndex.class).setValue(words[1],
					readJson(words[2], FindingsNotificationRules.class));
			break;
		case "metric":
			indexLayer.openGlobalIndex(MetricNotificationRuleIndex.class).setValue(words[1],
					readJson(words[2], MetricNotificationRules.class));
			break;
		case "project":
			ProjectNotificationRules rules = readJson(words[2], ProjectNotificationRules.class);
			// All rules are checked before any is stored, so one invalid rule stores none.
			for (ProjectNotificationRule rule : rules.getRules()) {
				try {
					rule.checkValidity();
				} catch (InvalidNotificationRuleException e) {
					throw new RequestException("Invalid rule: " + e.getMessage());
				}
			}
			indexLayer.openGlobalIndex(ProjectNotificationRuleIndex.class).setValue(words[1], rules);
			break;
		default:
			throw new RequestException("Unknown rule kind " + words[0] + "; known are findings, metric and project.");
		}
		return "Stored the " + words[0] + " notification rules of " + words[1];
	}

	/** Fails if the name (of the JSON property) is missing or empty. */
	private static void requireName(String name, String property) throws RequestException {
		if (name == null || name.trim().isEmpty()) {
			throw new RequestException("The JSON needs a " + property + ".");
		}
	}

	/**
	 * Stages the blacklist events (a JSON array of {@link FindingBlacklistEvent}s by their fields) as
	 * one commit on the branch now, as the finding's page does, and requests the blacklist's change
	 * retriever. Each event is made by the event's own factory of its type.
	 */
	private String blacklist(String arguments) throws RequestException, StorageException {
		String[] words = split(arguments, 3, "blacklist <project> <branch> <json array of blacklist events>");
		String project = getProject(words[0]);
		List<FindingBlacklistEvent> events = new ArrayList<>();
		// Events are rebuilt by their factories from type, finding id, blacklist info, user and
		// path; other fields of the JSON are dropped.
		for (FindingBlacklistEvent event : readJson(words[2], FindingBlacklistEvent[].class)) {
			if (event.getType() == EFindingBlacklistUpdateType.ADD) {
				events.add(FindingBlacklistEvent.createAddedEvent(event.getFindingId(),
						event.getBlacklistInfo().orElse(null), event.getUser(), event.getUniformPath()));
			} else if (event.getType() == EFindingBlacklistUpdateType.REMOVE) {
				events.add(FindingBlacklistEvent.createRemovedEvent(event.getFindingId(), event.getUser(),
						event.getUniformPath(), event.getBlacklistInfo().orElse(null)));
			} else {
				throw new RequestException("A blacklist event needs its type ADD or REMOVE: " + event);
			}
		}
		// One commit at the current time holds all events of the request.
		CommitDescriptor commit = new CommitDescriptor(words[1], System.currentTimeMillis());
		openForWriting(project, FindingBlacklistStagingIndex.class, commit)
				.setCommitInfo(new FindingBlacklistCommit(commit, events));
		return "Staged " + events + " at " + commit + "; "
				+ requestProcessorRun(project, FindingBlacklistChangeRetriever.class.getName());
	}

	/**
	 * Stages a pre-commit upload of the user, based on the given commit, of the changed files (each
	 * {@code <uniform path>=<local file>}) and the deleted paths (each {@code -<uniform path>}), as
	 * the pre-commit upload does, and requests its change retriever.
	 */
	private String uploadPreCommit(String arguments) throws RequestException, StorageException, IOException {
		String usage = "precommit <project> <user> <base revision, timestamp or branch:timestamp> "
				+ "<uniform path>=<file>|-<uniform path>...";
		String[] words = split(arguments, 4, usage);
		String project = getProject(words[0]);
		ParentedCommitDescriptor base = new ParentedCommitDescriptor(getCommit(project, words[2]));
		PairList<String, String> changedFiles = new PairList<>();
		List<String> deletedPaths = new ArrayList<>();
		for (String change : words[3].split("\\s+")) {
			String[] pathAndFile = change.split("=", 2);
			// The dash is checked first, so "-a=b" deletes the path "a=b".
			if (change.startsWith("-")) {
				deletedPaths.add(change.substring(1));
			} else if (pathAndFile.length == 2) {
				changedFiles.add(pathAndFile[0], readFile(pathAndFile[1]));
			} else {
				throw new RequestException("Neither <uniform path>=<file> nor -<uniform path>: " + change);
			}
		}
		PreCommitUploadCommit upload = new PreCommitUploadCommit(words[1], base, new PairList<>(), changedFiles,
				deletedPaths);
		openForWriting(project, PreCommitUploadStagingIndex.class, upload.getCommit()).setCommitInfo(upload);
		return "Staged pre-commit upload at " + upload.getCommit() + " based on " + base + "; "
				+ requestProcessorRun(project, PreCommitUploadChangeRetriever.class.getName());
	}

	/**
	 * Stages the review status of a file given by the user on the branch now, as the file's review
	 * page does, and requests the reviews' change retriever.
	 */
	private String review(String arguments) throws RequestException, StorageException {
		String[] words = split(arguments, 5, "review <project> <branch> <user> <" + StringUtils.concat(
				EReviewStatus.values(), "|") + "> <uniform path>");
		String project = getProject(words[0]);
		EReviewStatus status;
		try {
			status = EReviewStatus.valueOf(words[3].toUpperCase());
		} catch (IllegalArgumentException e) {
			throw new RequestException("Unknown review status " + words[3]);
		}
		CommitDescriptor commit = new CommitDescriptor(words[1], System.currentTimeMillis());
		openForWriting(project, ElementReviewUploadIndex.class, commit)
				.setCommitInfo(new ElementReviewCommit(commit, words[2], words[4], status));
		return "Staged review " + status + " of " + words[4] + " at " + commit + "; "
				+ requestProcessorRun(project, ElementReviewChangeRetriever.class.getName());
	}

	/**
	 * Stages an architecture upload (the JSON of an {@link ArchitectureUploadInfo} by its fields,
	 * whose architectures are the local files to read) on the branch now, as the architecture page
	 * does, and requests its change retriever.
	 */
	private String uploadArchitectures(String arguments) throws RequestException, StorageException, IOException {
		String[] words = split(arguments, 3, "architecture <project> <branch> <json of the upload>");
		String project = getProject(words[0]);
		ArchitectureUploadInfo request = readJson(words[2], ArchitectureUploadInfo.class);
		List<String> architectures = new ArrayList<>();
		for (String path : request.getArchitectures()) {
			architectures.add(readFile(path));
		}
		ArchitectureUploadInfo upload = new ArchitectureUploadInfo(request.getUsername(), request.getMessage(),
				request.getUniformPaths(), architectures, CollectionUtils.emptyIfNull(request.getDeletedArchitectures()));
		CommitDescriptor commit = new CommitDescriptor(words[1], System.currentTimeMillis());
		openForWriting(project, ExternalArchitectureUploadIndex.class, commit).setCommitInfo(upload);
		return "Staged architectures " + upload.getUniformPaths() + " (deleted " + upload.getDeletedArchitectures()
				+ ") at " + commit + "; "
				+ requestProcessorRun(project, ExternalArchitectureUploadChangeRetriever.class.getName());
	}

	/** Opens the project index of the class for writing at the commit on its branch. */
	private <T> T openForWriting(String project, Class<T> indexClass, CommitDescriptor commit) throws StorageException {
		// Reads the head of the branch and writes at the commit's timestamp.
		return indexLayer.openProjectIndex(project, indexClass,
				HistoryAccessOption.readHeadWriteTimestamp(commit.getBranchName(), commit.getTimestamp()));
	}

	/** Returns the content of the local file. */
	private static String readFile(String path) throws RequestException, IOException {
		File file = new File(path);
		if (!file.isFile()) {
			throw new RequestException("No such file: " + path);
		}
		return FileSystemUtils.readFileUTF8(file);
	}

	/**
	 * Returns the commit given as "branch:timestamp", as a timestamp on the project's default branch or
	 * as a revision of the project's repository (the first commit it was analyzed under).
	 */
	private CommitDescriptor getCommit(String project, String text) throws RequestException, StorageException {
		// A colon means branch:timestamp, digits only mean a timestamp on the default branch,
		// anything else is a revision; a revision with a colon is read as branch:timestamp.
		if (text.contains(":")) {
			try {
				return CommitDescriptor.fromStringRepresentation(text);
			} catch (IllegalArgumentException e) {
				throw new RequestException("Not a branch:timestamp: " + text);
			}
		}
		if (!text.matches("\\d+")) {
			return indexLayer.openNonHistorizedProjectIndex(RepositoryRevisionIndex.class, project).getFirstCommit(text)
					.orElseThrow(() -> new RequestException("Unknown revision " + text + " of project " + project));
		}
		String branch = indexLayer.openNonHistorizedProjectIndex(CommitDescriptorIndex.class, project)
				.getDefaultBranchName();
		if (branch == null) {
			throw new RequestException("Project " + project + " has no default branch yet; give branch:timestamp.");
		}
		// A number too large for a long throws NumberFormatException, which the reader logs.
		return new CommitDescriptor(branch, Long.parseLong(text));
	}

	/** Returns the id of the given project (or alias) or fails if there is none. */
	private String getProject(String projectOrAlias) throws RequestException, StorageException {
		String project = indexLayer.openProjectIndex().resolveAlias(projectOrAlias);
		if (project == null) {
			throw new RequestException("Unknown project " + projectOrAlias);
		}
		return project;
	}

	/** Reads the JSON into an object of the given type, by its fields and {@code @JsonProperty}s. */
	private static <T> T readJson(String json, Class<T> type) throws RequestException {
		try {
			return MAPPER.readValue(json, type);
		} catch (JsonProcessingException e) {
			// The original message is used without Jackson's location details.
			throw new RequestException("Bad JSON for " + type.getSimpleName() + ": " + e.getOriginalMessage());
		}
	}

	/** Reads the JSON into the fields of the object, for classes that Jackson cannot create itself. */
	private static <T> T readJsonInto(String json, T object) throws RequestException {
		try {
			return MAPPER.readerForUpdating(object).readValue(json);
		} catch (JsonProcessingException e) {
			throw new RequestException("Bad JSON for " + object.getClass().getSimpleName() + ": " + e.getOriginalMessage());
		}
	}

	/** Splits the arguments into the given number of words, the last taking the rest. */
	private static String[] split(String arguments, int count, String usage) throws RequestException {
		// Trimmed first because a leading space would make an empty first word. E.g. "a b  c d"
		// with count 3 gives "a", "b", "c d"; empty arguments give a single empty word.
		String[] words = arguments.trim().split("\\s+", count);
		if (words.length < count) {
			throw new RequestException("Too few arguments; usage: " + usage);
		}
		return words;
	}

	/** A request that cannot be taken. */
	private static class RequestException extends Exception {

		/** Version for serialization. */
		private static final long serialVersionUID = 1L;

		/** Constructor. */
		public RequestException(String message) {
			super(message);
		}
	}
}
