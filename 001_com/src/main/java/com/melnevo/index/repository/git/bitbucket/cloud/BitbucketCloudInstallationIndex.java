package com.melnevo.index.repository.git.bitbucket.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Optional;

import javax.annotation.Nullable;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * An index for storing all installation on teams and users. The installation-client-key is used as a unique key. The username is needed to retrieve the shared secret.
 * This can be a team name or the username of a Bitbucket user.
 */
@Index(name = BitbucketCloudInstallationIndex.NAME)
public class BitbucketCloudInstallationIndex extends IndexBase implements IGlobalIndex {

    /**
     * The index name.
     */
    public static final String NAME = "bitbucket-installations";

    private static final String USERNAME_KEY_PREFIX = "app-installation-username:";

    private static final String CLIENT_KEY_PREFIX = "app-installation-client-key:";

    /**
     * Creates a new index on the given store.
     */
    public BitbucketCloudInstallationIndex(IStore store) {
        super(store);
    }

    /**
     * Add the installation to the index.
     */
    public void addInstallation(BitbucketInstallation installation) throws StorageException {
        // Stored twice, under username and client key, so it can be found from the repository
        // owner or from a JWT issuer. The two writes are separate and not atomic.
        addInstallations(PairList.from(generateUsernameIndexKey(installation.getInstallationUsername()), installation));
        addInstallations(PairList.from(generateClientKeyIndexKey(installation.getClientKey()), installation));
    }

    private void addInstallations(PairList<String, BitbucketInstallation> keyToInstallation) throws StorageException {
        store.putWithStrings(
                keyToInstallation.mapSecond(installation -> StorageUtils.serialize(installation)));
    }

    /**
     * Remove the installation from the index.
     */
    public void removeInstallation(BitbucketInstallation installation) throws StorageException {
        // Keys are rebuilt from the given object; if the username changed since storing, the old
        // username entry stays behind.
        store.removeWithString(generateUsernameIndexKey(installation.getInstallationUsername()));
        store.removeWithString(generateClientKeyIndexKey(installation.getClientKey()));
    }

    /**
     * Returns the {@link BitbucketInstallation} for the given team- or username. May be absent if there is no
     * installation for the given name.
     */
    public Optional<BitbucketInstallation> getBitbucketInstallationForTeamOrUsername(
            String installationTeamOrUsername) throws StorageException {
        // Lookup is by exact string match on the prefixed key; case is not normalized.
        return getBitbucketInstallationForKey(generateUsernameIndexKey(installationTeamOrUsername));
    }

    /**
     * Returns the {@link BitbucketInstallation} for the given client key. May be absent if there is no installation for
     * the given name.
     */
    public Optional<BitbucketInstallation> getBitbucketInstallationForClientKey(
            String clientKey) throws StorageException {
        return getBitbucketInstallationForKey(generateClientKeyIndexKey(clientKey));
    }

    private Optional<BitbucketInstallation> getBitbucketInstallationForKey(
            String key) throws StorageException {
        byte[] value = store.getWithString(key);
        // A missing key is an empty Optional, not an exception.
        if (value == null) {
            return Optional.empty();
        }
        return Optional.of(StorageUtils.deserialize(value));
    }

    private static String generateUsernameIndexKey(String username) {
        // The prefixes keep the two key spaces apart in the shared store, so a username equal to
        // some client key cannot collide.
        return USERNAME_KEY_PREFIX + username;
    }

    private static String generateClientKeyIndexKey(String installationClientKey) {
        return CLIENT_KEY_PREFIX + installationClientKey;
    }

    /**
     * Represents an installation in a Bitbucket application.
     */
    public static class BitbucketInstallation implements Serializable {

        /**
         * Instances are stored Java-serialized; changing fields breaks reading existing entries
         * unless this stays compatible.
         */
        private static final long serialVersionUID = 1L;

        @JsonProperty("clientKey")
        private String clientKey;

        @JsonProperty("sharedSecret")
        @Nullable
        private String sharedSecret;

        @JsonProperty("principal")
        private Principal principal;

        /**
         * Returns the unique identifier of the installation.
         */
        public String getClientKey() {
            return clientKey;
        }

        /**
         * Returns the shared secret of the installation, only given when the installation is at the moment enabled.
         */
        @Nullable
        public String getSharedSecret() {
            return sharedSecret;
        }

        /** Returns the username of the installation. */
        public String getInstallationUsername() {
            // Throws NullPointerException if no principal was deserialized; may return null if the
            // principal has neither name.
            return principal.getUsername();
        }

    }

    private static class Principal implements Serializable {

        private static final long serialVersionUID = 1L;

        @Nullable
        @JsonProperty("username")
        private String username;

        @Nullable
        @JsonProperty("nickname")
        private String nickname;

        /**
         * Returns the username if it exists, otherwise the nickname.<br>
         * This method is needed, as there seems to be two different JSON objects. The installation event contains a
         * 'principal', which has the field 'username'.<br>
         * A repository object responded by Bitbucket has a field 'owner' that has a field 'nickname'. The 'principal'
         * object looks the same as this one in the repository part of a JSON object, but it has no 'username' field.
         */
        public String getUsername() {
            // Username wins when both are set.
            if (username != null) {
                return username;
            }
            if (nickname != null) {
                return nickname;
            }

            return null;
        }
    }
}
