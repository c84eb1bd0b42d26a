package com.melnevo.index.migration.external_credentials_v47;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IMultiStoreMigrator;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.utils.SerializedClassFieldMigrator;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This migration snippet splits the values of the {@value #SERVER_OPTION_INDEX_NAME} index into two:
 * <ul>
 * <li>All server options that store server account credentials that start with
 * {@value #ACCOUNT_CREDENTIALS_OPTION_PREFIX} plus account name are stored in the new
 * {@value #EXTERNAL_CREDENTIALS_INDEX_NAME} instance store:
 * <ul>
 * <li>the key is the account name (from the option key)</li>
 * <li>the value should have the same serialized value as the current server option but of type "
 * {@value #EXTERNAL_CREDENTIALS_CLASS}"</li>
 * </ul>
 * </li>
 * <li>All other server options are still stored in the {@value #SERVER_OPTION_INDEX_NAME} instance store.</li>
 * </ul>
 */
public class MigrateVersionV47ExternalCredentialsIndex implements IMultiStoreMigrator {

	/** The server option index from which credentials values should be migrated. */
	private static final String SERVER_OPTION_INDEX_NAME = "server-options";

	/** The external credentials index to which credentials should be migrated. */
	private static final String EXTERNAL_CREDENTIALS_INDEX_NAME = "external-credentials";

	/** The prefix of server options that identify account credentials. */
	private static final String ACCOUNT_CREDENTIALS_OPTION_PREFIX = "server:account.credentials/";

	/** Name of the class org.solmerio.engine.index.option.AccountCredentialsOption */
	private static final String ACCOUNT_CREDENTIALS_OPTION_CLASS = "org.solmerio.engine.index.option.AccountCredentialsOption";

	/**
	 * Class name that the migrated credential objects get.
	 */
	private static final String EXTERNAL_CREDENTIALS_CLASS = "org.solmerio.engine.index.accounts.ExternalCredentials";

	/** The url field of {@link #ACCOUNT_CREDENTIALS_OPTION_CLASS} that should be renamed. */
	private static final String URL_FIELD = "url";

	/** The new url field after the renaming. */
	private static final String URI_FIELD = "uri";

	/**
	 * The credentialsName field of {@link #EXTERNAL_CREDENTIALS_CLASS} that should get it's value from the option key.
	 */
	private static final String CREDENTIALS_NAME_FIELD = "credentialsName";

	/**
	 * Non-empty value written in place of an empty URI, because account URIs must not be empty.
	 */
	public static final String EMPTY_URL_PLACEHOLDER = "Migration fix. Account URIs can't be empty.";

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V47;
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getInputStoreNames() {
		return CollectionUtils.asHashSet(SERVER_OPTION_INDEX_NAME);
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getOutputStoreNames() {
		return CollectionUtils.asHashSet(SERVER_OPTION_INDEX_NAME, EXTERNAL_CREDENTIALS_INDEX_NAME);
	}

	/** {@inheritDoc} */
	@Override
	public void migrate(Map<String, IStore> inputStoresByName, Map<String, IStore> outputStoresByName)
			throws StorageException {
		ConvenientStore inputServerOptionsStore = new ConvenientStore(
				new CompressingStore(inputStoresByName.get(SERVER_OPTION_INDEX_NAME)));
		// Loads all keys and values into memory at once; the index is expected to be small.
		PairList<String, byte[]> allOptionKeys = StorageUtils.listStringKeysAndValues(inputServerOptionsStore);
		PairList<String, byte[]> outputServerOptions = new PairList<>();
		PairList<String, byte[]> outputExternalCredentials = new PairList<>();

		try {
			for (Pair<String, byte[]> optionKeyAndValue : allOptionKeys) {
				String optionKey = optionKeyAndValue.getFirst();
				// Options without the credentials prefix are copied unchanged into the server
				// options store.
				if (!optionKey.startsWith(ACCOUNT_CREDENTIALS_OPTION_PREFIX)) {
					outputServerOptions.add(optionKeyAndValue.getFirst(), optionKeyAndValue.getSecond());
					continue;
				}
				// The rest of the key after the prefix becomes the key in the credentials store
				// and also the value of the new name field; for example
				// "server:account.credentials/build" gives "build".
				String credentialsName = StringUtils.stripPrefix(optionKey, ACCOUNT_CREDENTIALS_OPTION_PREFIX);
				outputExternalCredentials.add(credentialsName,
						convertToExternalCredentials(credentialsName, optionKeyAndValue.getSecond()));
			}

			// Output stores are opened only after every value converted successfully, so a
			// conversion failure writes nothing.
			ConvenientStore outputServerOptionsStore = new ConvenientStore(
					new CompressingStore(outputStoresByName.get(SERVER_OPTION_INDEX_NAME)));
			ConvenientStore outputExternalCredentialsStore = new ConvenientStore(
					new CompressingStore(outputStoresByName.get(EXTERNAL_CREDENTIALS_INDEX_NAME)));

			outputServerOptionsStore.putWithStrings(outputServerOptions);
			outputExternalCredentialsStore.putWithStrings(outputExternalCredentials);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * <p>
	 * Migrates a server account credential option into an external credentials option:
	 * <ul>
	 * <li>Transfers {@link #URL_FIELD} to {@link #URI_FIELD}</li>
	 * <li>Adds {@link #CREDENTIALS_NAME_FIELD} based on the parameter {@code credentialsName}</li>
	 * <li>Changes the serialized class of the object to {@value #EXTERNAL_CREDENTIALS_CLASS}</li>
	 * </ul>
	 * <p>
	 */
	private static byte[] convertToExternalCredentials(String credentialsName, byte[] serializedAccountCredentialsOption)
			throws IOException {

		// A key equal to the bare prefix gives an empty name, which is rejected here.
		CCSMAssert.isNotEmpty(credentialsName, "Account name can't be empty.");

		SerializedEntityPool entityPool = SerializedEntityParser.parse(serializedAccountCredentialsOption);

		SerializedClassFieldMigrator fieldManager = new SerializedClassFieldMigrator(entityPool);

		// Class names still refer to the old class here; the rename must come after the field
		// changes, which look fields up by the old class name.
		fieldManager.renameField(ACCOUNT_CREDENTIALS_OPTION_CLASS, URL_FIELD, URI_FIELD);
		fieldManager.addStringField(ACCOUNT_CREDENTIALS_OPTION_CLASS, CREDENTIALS_NAME_FIELD, credentialsName);
		// Runs on the renamed field, so it has to follow the rename from url to uri.
		fieldManager.updateStringFieldValue(ACCOUNT_CREDENTIALS_OPTION_CLASS, URI_FIELD, uri -> {
			if (StringUtils.isEmpty(uri)) {
				// Empty URIs are replaced by a placeholder
				return EMPTY_URL_PLACEHOLDER;
			} else {
				return uri;
			}
		});
		// Changes only the class name in the serialized data; the field values stay as they are.
		entityPool.renameClass(ACCOUNT_CREDENTIALS_OPTION_CLASS, EXTERNAL_CREDENTIALS_CLASS);

		return SerializedEntitySerializer.serializeToBytes(entityPool.getRootEntities());
	}

}
