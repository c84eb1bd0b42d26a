package org.solmerio.engine.persistence.store.crypto;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Encryption of stored data with AES-GCM. The primary key of this instance is kept in a key file
 * (path from the system property {@link #KEY_FILE_PROPERTY}, by default in the user's home
 * directory) and created randomly on first use. Keys derived with {@link #createKey(String)} are
 * remembered, so data encrypted with them can be decrypted later in the same process.
 * <p>
 * Encrypted data consists of the random 12 byte IV followed by the cipher text.
 */
public class EncryptedStorageHandler {

	/** System property naming the key file. */
	public static final String KEY_FILE_PROPERTY = "solmerio.storage.keyfile";

	/** Start of values marked as encrypted in stores. */
	private static final byte[] ENCRYPTED_VALUE_PREFIX = { 0, 'E', 'N', 'C', 1 };

	private static final String TRANSFORMATION = "AES/GCM/NoPadding";

	private static final int IV_LENGTH = 12;

	private static final int TAG_LENGTH_BITS = 128;

	private static final int KEY_LENGTH_BYTES = 32;

	/** Salt for deriving keys from passwords. */
	private static final byte[] DERIVATION_SALT = "solmerio-storage-key".getBytes(StandardCharsets.UTF_8);

	private static final SecureRandom RANDOM = new SecureRandom();

	/** The primary key once loaded. */
	private static SecretKeySpec primaryKey;

	/** Keys derived so far. */
	private static final Set<SecretKeySpec> derivedKeys = new LinkedHashSet<>();

	/** Derives an AES key from the password (PBKDF2 with HMAC-SHA256). */
	public static SecretKeySpec createKey(String password) throws NoSuchAlgorithmException, InvalidKeySpecException {
		// The fixed salt means the same password always yields the same key. 32 bytes gives an
		// AES-256 key.
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), DERIVATION_SALT, 65536, KEY_LENGTH_BYTES * 8);
		byte[] keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
		synchronized (derivedKeys) {
			// SecretKeySpec equality compares the key bytes, so deriving the same password twice
			// keeps one entry.
			derivedKeys.add(key);
		}
		return key;
	}

	/** Returns the primary key of this instance, creating the key file if needed. */
	public static synchronized SecretKeySpec getPrimaryKey() throws IOException {
		// The method is synchronized, so only one caller creates the key file; the key is then
		// cached for the process.
		if (primaryKey == null) {
			File keyFile = getKeyFile();
			byte[] keyBytes;
			if (keyFile.isFile()) {
				keyBytes = Files.readAllBytes(keyFile.toPath());
				// A file of any other length is rejected rather than used as a key.
				if (keyBytes.length != KEY_LENGTH_BYTES) {
					throw new IOException("Key file " + keyFile + " does not hold a key of " + KEY_LENGTH_BYTES + " bytes.");
				}
			} else {
				keyBytes = new byte[KEY_LENGTH_BYTES];
				RANDOM.nextBytes(keyBytes);
				// getAbsoluteFile comes first, so a bare relative file name still has a parent
				// directory.
				Files.createDirectories(keyFile.getAbsoluteFile().getParentFile().toPath());
				Files.write(keyFile.toPath(), keyBytes);
			}
			primaryKey = new SecretKeySpec(keyBytes, "AES");
		}
		return primaryKey;
	}

	private static File getKeyFile() {
		String path = System.getProperty(KEY_FILE_PROPERTY);
		if (path != null) {
			return new File(path);
		}
		return new File(new File(System.getProperty("user.home"), ".solmerio"), "storage.key");
	}

	/** Returns all known keys: the primary key first, then the derived keys. */
	public static List<SecretKeySpec> getAllKeys() throws IOException {
		Set<SecretKeySpec> keys = new LinkedHashSet<>();
		keys.add(getPrimaryKey());
		synchronized (derivedKeys) {
			keys.addAll(derivedKeys);
		}
		return new ArrayList<>(keys);
	}

	/** Whether the store of the schema entry is encrypted. */
	public static boolean isEncrypted(SchemaEntry schemaEntry) {
		return schemaEntry != null && schemaEntry.hasOption(EStorageOption.ENCRYPTED);
	}

	/** Encrypts the data with the key. */
	public static byte[] encrypt(byte[] data, SecretKeySpec key) throws StorageException {
		try {
			byte[] iv = new byte[IV_LENGTH];
			// Each call gets a fresh random IV, since GCM must never reuse an IV with the same
			// key.
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
			byte[] cipherText = cipher.doFinal(data);
			// The result is the IV followed by the cipher text, which ends with the 16-byte tag.
			// For example, 10 bytes of data give 12 + 10 + 16 = 38 bytes.
			byte[] result = Arrays.copyOf(iv, IV_LENGTH + cipherText.length);
			System.arraycopy(cipherText, 0, result, IV_LENGTH, cipherText.length);
			return result;
		} catch (GeneralSecurityException e) {
			throw new StorageException("Encryption failed: " + e.getMessage(), e);
		}
	}

	/** Decrypts data created by {@link #encrypt(byte[], SecretKeySpec)}; fails for a wrong key. */
	public static byte[] decrypt(byte[] data, SecretKeySpec key) throws StorageException {
		if (key == null) {
			throw new StorageException("No key given for decryption.");
		}
		// This check only protects reading the IV. Data too short for the tag fails in doFinal
		// instead.
		if (data.length < IV_LENGTH) {
			throw new StorageException("Encrypted data is too short.");
		}
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, data, 0, IV_LENGTH));
			return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		} catch (GeneralSecurityException e) {
			throw new StorageException("Decryption failed: " + e.getMessage(), e);
		}
	}

	/** Whether a stored value is marked as encrypted. */
	public static boolean isEncryptedValue(byte[] value) {
		// A plain value that starts with the marker bytes is taken as encrypted: encryptValue
		// stores it unchanged and decryptValue tries to decrypt it.
		return value.length >= ENCRYPTED_VALUE_PREFIX.length
				&& Arrays.equals(value, 0, ENCRYPTED_VALUE_PREFIX.length, ENCRYPTED_VALUE_PREFIX, 0,
						ENCRYPTED_VALUE_PREFIX.length);
	}

	/** Encrypts a store value with the primary key and marks it (values already marked are kept). */
	public static byte[] encryptValue(byte[] value) throws StorageException {
		if (isEncryptedValue(value)) {
			return value;
		}
		byte[] encrypted;
		try {
			encrypted = encrypt(value, getPrimaryKey());
		} catch (IOException e) {
			throw new StorageException("Could not load the storage key: " + e.getMessage(), e);
		}
		// The marker adds 5 bytes, so a 10-byte value is stored as 5 + 38 = 43 bytes.
		byte[] result = Arrays.copyOf(ENCRYPTED_VALUE_PREFIX, ENCRYPTED_VALUE_PREFIX.length + encrypted.length);
		System.arraycopy(encrypted, 0, result, ENCRYPTED_VALUE_PREFIX.length, encrypted.length);
		return result;
	}

	/** Decrypts a marked store value with the first known key that fits; unmarked values are kept. */
	public static byte[] decryptValue(byte[] value) throws StorageException {
		if (!isEncryptedValue(value)) {
			return value;
		}
		byte[] encrypted = Arrays.copyOfRange(value, ENCRYPTED_VALUE_PREFIX.length, value.length);
		StorageException lastFailure = null;
		try {
			// The primary key is tried first, then the derived keys in the order they were
			// derived. GCM authentication fails for a wrong key, so the next key is tried.
			for (SecretKeySpec key : getAllKeys()) {
				try {
					return decrypt(encrypted, key);
				} catch (StorageException e) {
					lastFailure = e;
				}
			}
		} catch (IOException e) {
			throw new StorageException("Could not load the storage key: " + e.getMessage(), e);
		}
		// Carries the failure of the last key tried.
		throw new StorageException("No known key decrypts the stored value.", lastFailure);
	}
}
