package org.solmerio.engine.index.shared;

import java.util.Locale;
import java.util.Optional;

/** The protocols by which a Git repository can be accessed. */
public enum EGitProtocol {

	/** A repository in the local file system. */
	FILE("file://"),

	/** The unauthenticated Git protocol. */
	GIT("git://"),

	/** HTTP. */
	HTTP("http://"),

	/** HTTPS. */
	HTTPS("https://"),

	/** SSH. */
	SSH("ssh://");

	/** The prefix of URLs with this protocol (lower case). */
	private final String urlPrefix;

	EGitProtocol(String urlPrefix) {
		this.urlPrefix = urlPrefix;
	}

	/** Returns the prefix of URLs with this protocol (lower case, including "://"). */
	public String getUrlPrefix() {
		return urlPrefix;
	}

	/** Returns the protocol of the given URL (case-insensitive), empty for relative or unknown URLs. */
	public static Optional<EGitProtocol> fromUrl(String url) {
		// Locale.ROOT keeps the lowercasing independent of the default locale. A null URL throws
		// NullPointerException.
		String lowerCaseUrl = url.toLowerCase(Locale.ROOT);
		// The prefixes are distinct, so at most one of them can match.
		for (EGitProtocol protocol : values()) {
			if (lowerCaseUrl.startsWith(protocol.urlPrefix)) {
				return Optional.of(protocol);
			}
		}
		// "file:/path" is a valid file URL as well
		if (lowerCaseUrl.startsWith("file:")) {
			return Optional.of(FILE);
		}
		return Optional.empty();
	}
}
