package com.melnevo.index.project;

import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.configuration.ExternalFindingsDescription;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.repository.ResultListCallback;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Stores external findings descriptions and groups for external tools. */
@Index(name = ExternalFindingsGroupDescriptionIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class ExternalFindingsGroupDescriptionIndex extends IndexBase implements IGlobalIndex {

	/** Index name. */
	public static final String INDEX_NAME = "external-findings-groups-descriptions";

	/** The delimiter for key segments */
	public static final String KEY_SEGMENT_SEPARATOR = ":";

	/** The key prefix for groups */
	public static final String GROUP_PREFIX = "group" + KEY_SEGMENT_SEPARATOR;

	/** The key prefix for descriptions */
	public static final String DESCRIPTION_PREFIX = "description" + KEY_SEGMENT_SEPARATOR;

	/** Constructor. */
	public ExternalFindingsGroupDescriptionIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the group with the given name.
	 *
	 * @throws StorageException
	 *             if the name is null or the index cannot be read.
	 */
	public ExternalAnalysisGroup getGroup(String name, EAnalysisTool analysisTool) throws StorageException {
		// The key must match the one storeGroups derived, so the same tool has to be given for
		// read, write and delete.
		return StorageUtils.deserialize(store.getWithString(deriveGroupKey(name, analysisTool)));
	}

	/** Stores the given groups. */
	public void storeGroups(List<ExternalAnalysisGroup> groups, EAnalysisTool analysisTool)
			throws IOException, StorageException {
		PairList<byte[], byte[]> byteKeysValues = new PairList<>(groups.size());
		// Every key is derived before store.put, so one null group name aborts the whole batch
		// with nothing written.
		for (ExternalAnalysisGroup group : groups) {
			String key = deriveGroupKey(group.getGroupName(), analysisTool);
			byteKeysValues.add(StringUtils.stringToBytes(key), SerializationUtils.serializeToByteArray(group));
		}
		store.put(byteKeysValues);
	}

	/** Deletes the group with the given name. */
	public void deleteGroup(String name, EAnalysisTool analysisTool) throws StorageException {
		store.removeWithString(deriveGroupKey(name, analysisTool));
	}

	// Keys have the form "group:<tool>:<name>", where <tool> is the tool's getName(). The
	// separator after the tool segment keeps a per-tool scan from also matching a tool whose name
	// merely starts with the same text. A null name is rejected with StorageException before any
	// store access.
	private static String deriveGroupKey(String name, EAnalysisTool analysisTool) throws StorageException {
		if (name == null) {
			throw new StorageException("Finding group has no name.");
		}
		return GROUP_PREFIX + analysisTool.getName() + KEY_SEGMENT_SEPARATOR + name;
	}

	// Same layout as group keys but under "description:", so groups and descriptions never share a
	// key. A null type id throws before the store is touched.
	private static String deriveDescriptionKey(String typeId, EAnalysisTool analysisTool) throws StorageException {
		if (typeId == null) {
			throw new StorageException("Finding group has no name.");
		}
		return DESCRIPTION_PREFIX + analysisTool.getName() + KEY_SEGMENT_SEPARATOR + typeId;
	}

	/** Returns all finding descriptions for the specified tool. */
	public List<ExternalFindingsDescription> getDescriptions(EAnalysisTool analysisTool) throws StorageException {
		ResultListCallback<ExternalFindingsDescription> callback = new ResultListCallback<>();
		// Only descriptions of this tool match, because the prefix ends with the separator after
		// the tool name.
		store.scan(DESCRIPTION_PREFIX + analysisTool.getName() + KEY_SEGMENT_SEPARATOR, callback);
		return callback.getResultOrThrowException();
	}

	 /** Returns all finding descriptions. */
	public List<ExternalFindingsDescription> getAllDescriptions() throws StorageException {
		ResultListCallback<ExternalFindingsDescription> callback = new ResultListCallback<>();
		// Without the tool segment this covers descriptions of every tool, but never group
		// entries, which start with "group:".
		store.scan(DESCRIPTION_PREFIX, callback);
		return callback.getResultOrThrowException();
	}

	/** Returns all groups for the specified tool. */
	public List<ExternalAnalysisGroup> getGroups(EAnalysisTool analysisTool) throws StorageException {
		ResultListCallback<ExternalAnalysisGroup> callback = new ResultListCallback<>();
		store.scan(GROUP_PREFIX + analysisTool.getName() + KEY_SEGMENT_SEPARATOR, callback);
		return callback.getResultOrThrowException();
	}

	/** Returns all groups */
	public List<ExternalAnalysisGroup> getAllGroups() throws StorageException {
		ResultListCallback<ExternalAnalysisGroup> callback = new ResultListCallback<>();
		// Groups of all tools; description entries are excluded by the prefix.
		store.scan(GROUP_PREFIX, callback);
		return callback.getResultOrThrowException();
	}

	/**
	 * Returns the description with the given type id.
	 *
	 * @throws StorageException
	 *             if the type id is null or the index cannot be read.
	 */
	public ExternalFindingsDescription getDescription(String typeId, EAnalysisTool analysisTool)
			throws StorageException {
		return StorageUtils.deserialize(store.getWithString(deriveDescriptionKey(typeId, analysisTool)));
	}

	/** Stores the given descriptions. */
	public void storeDescriptions(List<ExternalFindingsDescription> descriptions, EAnalysisTool analysisTool)
			throws StorageException, IOException {
		PairList<byte[], byte[]> byteKeysValues = new PairList<>();
		// As with groups, a single null type id stops the batch before anything is written.
		for (ExternalFindingsDescription description : descriptions) {
			String key = deriveDescriptionKey(description.getTypeId(), analysisTool);
			byteKeysValues.add(StringUtils.stringToBytes(key), SerializationUtils.serializeToByteArray(description));
		}
		store.put(byteKeysValues);
	}

	/** Deletes the description with the given id. */
	public void deleteDescription(String typeId, EAnalysisTool analysisTool) throws StorageException {
		store.removeWithString(deriveDescriptionKey(typeId, analysisTool));
	}

	/** Copies the content of another index into this index */
	public void copyContentFrom(ExternalFindingsGroupDescriptionIndex otherIndex) throws StorageException {
		StorageUtils.copyStore(otherIndex.store, store);
	}

}
