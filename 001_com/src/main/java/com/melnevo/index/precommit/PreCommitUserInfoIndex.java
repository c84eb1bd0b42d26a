package com.melnevo.index.precommit;

import java.util.OptionalLong;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Stores information about the last uploads from each user. It is a global index, having only
 * one entry per user and project (later uploads overwrite earlier ones).
 */
@Index(name = PreCommitUserInfoIndex.INDEX_NAME)
public class PreCommitUserInfoIndex extends IndexBase implements IGlobalIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "user-precommit-timestamp";

	/** Constructor */
	public PreCommitUserInfoIndex(IStore store) {
		super(store);
	}

	/** Retrieves the last upload for given user and project. */
	public OptionalLong getLastUpload(String user, String project) throws StorageException {
		// The result is empty when this user and project have no stored upload.
		return ByteArrayUtils.byteArrayToOptionalLong(store.getWithString(makeLastUploadKey(user, project)));
	}

	/** Sets the last upload for given user and project to the provided time. */
	public void setLastUpload(String user, String project, long timestamp) throws StorageException {
		// Overwrites any earlier value, so only the latest timestamp is kept.
		store.putWithString(makeLastUploadKey(user, project), ByteArrayUtils.longToByteArray(timestamp));
	}

	/** Returns the key under which we store the last upload information. */
	private static String makeLastUploadKey(String user, String project) {
		// A user name containing "::" can produce the same key as a different user and project
		// pair, for example user "a::b" with project "c" and user "a" with project "b::c".
		return "last::" + user + "::" + project;
	}

}
