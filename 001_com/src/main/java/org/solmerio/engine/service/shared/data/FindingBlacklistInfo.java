package org.solmerio.engine.service.shared.data;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Records that a finding was blacklisted: how, when, by whom and why. */
public class FindingBlacklistInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The id of the blacklisted finding. */
	@JsonProperty("findingId")
	private final String findingId;

	/** The time of blacklisting. */
	@JsonProperty("timestamp")
	private final long timestamp;

	/** The name of the user who blacklisted the finding. */
	@JsonProperty("user")
	private final String user;

	/** The rationale given for blacklisting. */
	@JsonProperty("rationale")
	private final String rationale;

	/** How the finding was blacklisted. */
	@JsonProperty("type")
	private final EFindingBlacklistType type;

	/** Constructor. */
	@JsonCreator
	public FindingBlacklistInfo(@JsonProperty("findingId") String findingId, @JsonProperty("timestamp") long timestamp,
			@JsonProperty("user") String user, @JsonProperty("rationale") String rationale,
			@JsonProperty("type") EFindingBlacklistType type) {
		// By default Jackson fills a missing timestamp with 0 and missing strings or type with
		// null.
		this.findingId = findingId;
		this.timestamp = timestamp;
		this.user = user;
		this.rationale = rationale;
		// By default Jackson writes the type as the constant name (e.g. TOLERATION), not as its
		// readable name.
		this.type = type;
	}

	/** @see #findingId */
	public String getFindingId() {
		return findingId;
	}

	/** @see #timestamp */
	public long getTimestamp() {
		return timestamp;
	}

	/** @see #user */
	public String getUser() {
		return user;
	}

	/** @see #rationale */
	public String getRationale() {
		return rationale;
	}

	/** @see #type */
	public EFindingBlacklistType getType() {
		return type;
	}
}
