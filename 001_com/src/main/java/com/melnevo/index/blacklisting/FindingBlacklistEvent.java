package com.melnevo.index.blacklisting;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Optional;

import javax.annotation.Nullable;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.EFindingBlacklistType;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Defines an update of a finding blacklist.
 */
public class FindingBlacklistEvent implements Serializable {

	/** Svuid */
	private static final long serialVersionUID = 1L;

	/** findingId property. */
	private static final String FINDING_ID_PROPERTY = "findingId";

	/** user property. */
	private static final String USER_PROPERTY = "user";

	/** type property. */
	private static final String TYPE_PROPERTY = "type";

	/** uniform path property. */
	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";

	/** blacklist info property. */
	private static final String BLACKLIST_INFO_PROPERTY = "blacklistInfo";

	/** The finding id related to this event */
	@JsonProperty(FINDING_ID_PROPERTY)
	private final String findingId;

	/** The user who created the event */
	@JsonProperty(USER_PROPERTY)
	private final String user;

	/** The type of blacklist update to perform */
	@JsonProperty(TYPE_PROPERTY)
	private final EFindingBlacklistUpdateType type;

	/** file uniform path */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final String uniformPath;

	/** Required data if the event is adding a blacklist */
	@JsonProperty(BLACKLIST_INFO_PROPERTY)
	@Nullable
	private final FindingBlacklistInfo blacklistInfo;

	/** Constructor */
	@JsonCreator
	private FindingBlacklistEvent(@JsonProperty(FINDING_ID_PROPERTY) String findingId,
			@JsonProperty(TYPE_PROPERTY) EFindingBlacklistUpdateType type,
			@JsonProperty(USER_PROPERTY) String user,
			@JsonProperty(UNIFORM_PATH_PROPERTY) String path,
			@JsonProperty(BLACKLIST_INFO_PROPERTY) FindingBlacklistInfo blacklistInfo) {
		// This constructor also serves JSON deserialization, so it does not check the arguments.
		// An ADD event read from JSON may therefore carry a null info.
		this.findingId = findingId;
		this.type = type;
		this.user = user;
		this.uniformPath = path;
		this.blacklistInfo = blacklistInfo;
	}

	/** Creates a finding blacklist removed event. */
	public static FindingBlacklistEvent createRemovedEvent(String blacklistedFindingId,
			String user, String path, FindingBlacklistInfo blacklistInfo) {
		// A removed event may carry the former info, which is used only to name the blacklist type
		// in the commit message.
		return new FindingBlacklistEvent(blacklistedFindingId, EFindingBlacklistUpdateType.REMOVE, user, path,
				blacklistInfo);
	}

	/** Creates a finding blacklist added event. */
	public static FindingBlacklistEvent createAddedEvent(String blacklistedFindingId,
													FindingBlacklistInfo blacklistInfo, String user, String path) {
		// An ADD without info would later fail when persisted, so it is rejected at creation.
		CCSMAssert.isNotNull(blacklistInfo);
		return new FindingBlacklistEvent(blacklistedFindingId, EFindingBlacklistUpdateType.ADD, user, path,
				blacklistInfo);
	}

	/** Deserialize a finding blacklist event from string. */
	public static FindingBlacklistEvent fromString(String serialized) throws StorageException {
		try {
			return JsonUtils
					.deserializeFromJsonWithNullCheck(serialized, FindingBlacklistEvent.class);
		} catch (SolmeRioException e) {
			// JSON failures are wrapped so that callers reading from storage see one exception
			// type.
			throw new StorageException(e);
		}
	}

	/** Serialize this event. */
	public String serialize() {
		return JsonUtils.serializeToJSON(this);
	}

	/** Get the ID of the finding that is added to or removed from the blacklist */
	public String getFindingId() {
		return findingId;
	}

	/** Get the type of this event. */
	public EFindingBlacklistUpdateType getType() {
		return type;
	}

	/** Get user associated with the change. */
	public String getUser() {
		return user;
	}

	/**
	 * If present, properties of the blacklist entry to add.
	 */
	public Optional<FindingBlacklistInfo> getBlacklistInfo() {
		return Optional.ofNullable(blacklistInfo);
	}

	/**
	 * Gets the uniform path of the file affected by this event.
	 */
	public String getUniformPath() {
		return uniformPath;
	}

	@Override
	public String toString() {
		// The commit message doubles as the string form, so log output matches the repository log.
		return getCommitMessage();
	}

	/** Returns the commit message for this event. */
	public String getCommitMessage() {
		// Without info, the type name falls back to toleration, for example on a REMOVE event
		// built without the former info.
		String blacklistInfoType = getBlacklistInfo().map(FindingBlacklistInfo::getType)
				.orElse(EFindingBlacklistType.TOLERATION).getReadableName();

		switch (getType()) {
		case ADD:
			return "Finding " + getFindingId() + " added to " + blacklistInfoType + "s: " +
					getBlacklistInfo().map(FindingBlacklistInfo::getRationale).orElse("");
		case REMOVE:
			return "Finding " + getFindingId() + " removed from " + blacklistInfoType + "s";
		default:
			// This branch is reached only if the type is null or a new enum value was added.
			return "Unknown type " + getType() + " for finding " + getFindingId();
		}
	}

}
