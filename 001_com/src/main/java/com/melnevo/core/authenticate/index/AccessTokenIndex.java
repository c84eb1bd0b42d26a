package com.melnevo.core.authenticate.index;

import java.io.Serializable;
import java.util.Optional;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Global index caching short-lived access tokens (e.g. installation tokens of
 * GitHub or Bitbucket apps) by a key naming the app and installation, so that
 * a token is requested anew only shortly before it expires. The tokens are
 * secrets, so the index is encrypted.
 */
@Index(name = AccessTokenIndex.NAME, options = EStorageOption.ENCRYPTED)
public class AccessTokenIndex extends SerializationBasedValueIndexBase<AccessTokenIndex.AccessToken>
		implements IGlobalIndex {

	/** Name used for inclusion as member in the schema. */
	public static final String NAME = "access-tokens";

	/**
	 * A token is not handed out any more if it expires within this time, so that
	 * it stays valid during the call it is used for.
	 */
	private static final long EXPIRY_MARGIN_MILLIS = 5 * 60 * 1000;

	/** Constructor. */
	public AccessTokenIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the token stored for the given key if it is still valid for at least
	 * a few minutes.
	 */
	public Optional<String> getValidToken(String key) throws StorageException {
		AccessToken token = getValue(key);
		// A missing token and one expiring within the five-minute margin both count as absent, so
		// the caller fetches a new one. For example, a token expiring at 12:10 is handed out only
		// before 12:05.
		if (token == null || token.expiresAtMillis - EXPIRY_MARGIN_MILLIS <= System.currentTimeMillis()) {
			return Optional.empty();
		}
		return Optional.of(token.token);
	}

	/** Stores the token for the given key, replacing any older one. */
	public void putToken(String key, String token, long expiresAtMillis) throws StorageException {
		// The token replaces the stored one without comparing expiry times, so a token that
		// expires earlier still overrides a later one.
		setValue(key, new AccessToken(token, expiresAtMillis));
	}

	/** Removes the token for the given key, e.g. after the server rejected it. */
	public void removeToken(String key) throws StorageException {
		// After removal, getValidToken returns empty for the key until a new token is put.
		removeValue(key);
	}

	/** A token and the time it expires. */
	public static class AccessToken implements Serializable {

		/** Version for serialization. */
		private static final long serialVersionUID = 1L;

		/** The token. */
		private final String token;

		/** Expiry time in milliseconds since the epoch. */
		private final long expiresAtMillis;

		/** Constructor. */
		public AccessToken(String token, long expiresAtMillis) {
			this.token = token;
			this.expiresAtMillis = expiresAtMillis;
		}
	}
}
