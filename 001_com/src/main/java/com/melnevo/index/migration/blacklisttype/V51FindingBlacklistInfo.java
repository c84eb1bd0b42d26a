package com.melnevo.index.migration.blacklisttype;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Blacklist info that belongs to a finding.
 */
public class V51FindingBlacklistInfo implements Serializable {

	/**
	 * Must stay fixed so that serialized blacklist infos deserialize into this class.
	 */
	private static final long serialVersionUID = 1L;

	/** Blacklisted finding id. */
	private final String findingId;
	/** Timestamp of the blacklisting. */
	private final long timestamp;
	/** User that created the blacklist entry. */
	private final String user;
	/** Rationale for blacklisting. */
	private final String rationale;
	/** Type of the blacklisting. */
	private final V51EFindingBlacklistType type;

	/** Constructor. */
	public V51FindingBlacklistInfo(String findingId, long timestamp, String user, String rationale,
			V51EFindingBlacklistType type) {
		this.findingId = findingId;
		this.timestamp = timestamp;
		this.user = user;
		this.rationale = rationale;
		this.type = type;
	}

	/**
	 * Returns a <b>new V51FindingBlacklistInfo</b> with new type set.
	 */
	public V51FindingBlacklistInfo cloneWithNewType(V51EFindingBlacklistType newType) {
		// Fields are final, so a change of type needs a new instance.
		return new V51FindingBlacklistInfo(findingId, timestamp, user, rationale, newType);
	}

	/**
	 * Ensures that {@link V51FindingBlacklistInfo#getType()} returns a non-null
	 * value. We need a heuristic to find out what the actual type should be. We simply check
	 * if the rationale contains "false" and "positive".
	 */
	public static V51FindingBlacklistInfo ensureBlacklistTypeSet(V51FindingBlacklistInfo blacklistInfo) {
		// An existing type is never overwritten, which makes running the migration again harmless.
		if (blacklistInfo.getType() == null) {
			String rationale = blacklistInfo.getRationale();
			// The check ignores case and word order, so a rationale such as "Positive, but false
			// alarm" also counts as FALSE_POSITIVE. A null or empty rationale always gives
			// TOLERATION.
			if (!StringUtils.isEmpty(rationale) && StringUtils.containsAll(rationale.toLowerCase(), "false", "positive")) {
				return blacklistInfo.cloneWithNewType(V51EFindingBlacklistType.FALSE_POSITIVE);
			} else {
				return blacklistInfo.cloneWithNewType(V51EFindingBlacklistType.TOLERATION);
			}
		}
		// The same instance is returned when a type is already set, so callers may get either the
		// input or a copy.
		return blacklistInfo;
	}

	public String getRationale() {
		return rationale;
	}

	public V51EFindingBlacklistType getType() {
		return type;
	}

	@Override
	public final boolean equals(Object obj) {
		if (obj instanceof V51FindingBlacklistInfo) {
			V51FindingBlacklistInfo other = ((V51FindingBlacklistInfo) obj);
			// Compares all fields, including type, so an info with a null type never equals its
			// migrated copy.
			return Objects.equals(findingId, other.findingId)
					&& Objects.equals(rationale, other.rationale)
					&& timestamp == other.timestamp
					&& Objects.equals(user, other.user)
					&& Objects.equals(type, other.type);
		}
		return false;
	}

	@Override
	public final int hashCode() {
		// Uses the same fields as equals, so equal infos always hash alike.
		return Objects.hash(findingId, rationale, timestamp, user, type);
	}
}
