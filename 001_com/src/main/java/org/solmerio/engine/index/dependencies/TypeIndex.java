package org.solmerio.engine.index.dependencies;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/** The types declared in each file, and the files that declare each type. */
@Index(name = TypeIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class TypeIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "types";

	/** Prefix of the keys of the types of a file. */
	private static final String FILE_PREFIX = "file:";

	/** Prefix of the keys of the files of a type. */
	private static final String TYPE_PREFIX = "type:";

	/** Constructor. */
	public TypeIndex(IStore store) {
		// Two key families share the store: "file:" plus path holds the file's type names, "type:"
		// plus name the files declaring it. Every method keeps both sides mirrored.
		super(store);
	}

	/** Sets the types declared in the file (replacing the former ones). */
	public void setTypesForFile(String file, Collection<String> types) throws StorageException {
		// Clearing the old entry first takes the file out of the lists of types it no longer
		// declares.
		removeFiles(Collections.singletonList(file));
		// The types are stored as given, duplicates included.
		store.putWithString(FILE_PREFIX + file, StorageUtils.serialize(new ArrayList<>(types)));
		for (String type : types) {
			ArrayList<String> files = getList(TYPE_PREFIX + type);
			// Duplicate types or repeated calls add the file to a type's list only once.
			if (!files.contains(file)) {
				files.add(file);
				store.putWithString(TYPE_PREFIX + type, StorageUtils.serialize(files));
			}
		}
	}

	/** Removes the files and their types. */
	public void removeFiles(Collection<String> files) throws StorageException {
		for (String file : files) {
			// An unknown file has an empty list, so only its absent key is removed.
			for (String type : getList(FILE_PREFIX + file)) {
				ArrayList<String> typeFiles = getList(TYPE_PREFIX + type);
				typeFiles.remove(file);
				// A type with no files left loses its key, so lookups then treat it as unknown.
				if (typeFiles.isEmpty()) {
					store.removeWithString(TYPE_PREFIX + type);
				} else {
					store.putWithString(TYPE_PREFIX + type, StorageUtils.serialize(typeFiles));
				}
			}
			store.removeWithString(FILE_PREFIX + file);
		}
	}

	/** Returns the types declared in each of the files (empty lists for unknown files). */
	public List<List<String>> getTypeNamesForFiles(List<String> files) throws StorageException {
		List<List<String>> result = new ArrayList<>(files.size());
		for (String file : files) {
			result.add(getList(FILE_PREFIX + file));
		}
		return result;
	}

	/** Returns the files that declare each of the types (empty lists for unknown types). */
	public List<List<String>> getFilesForTypes(Collection<String> types) throws StorageException {
		List<List<String>> result = new ArrayList<>(types.size());
		for (String type : types) {
			result.add(getList(TYPE_PREFIX + type));
		}
		return result;
	}

	/** Returns those of the files that are known to the index. */
	public List<String> getExistingFiles(List<String> files) throws StorageException {
		List<String> result = new ArrayList<>();
		for (String file : files) {
			// Presence of the key counts, even if the file declares no types.
			if (store.getWithString(FILE_PREFIX + file) != null) {
				result.add(file);
			}
		}
		return result;
	}

	/** Returns the files of all types. */
	public ListMap<String, String> getTypeFileLookupMap() throws StorageException {
		ListMap<String, String> result = new ListMap<>();
		PairList<byte[], byte[]> entries = store.getEntriesStartingWith(TYPE_PREFIX);
		for (int i = 0; i < entries.size(); ++i) {
			// The key bytes are decoded as UTF-8 and the prefix cut off; "type:a.B" gives "a.B".
			String type = new String(entries.getFirst(i), StandardCharsets.UTF_8).substring(TYPE_PREFIX.length());
			ArrayList<String> files = StorageUtils.deserialize(entries.getSecond(i));
			result.addAll(type, files);
		}
		return result;
	}

	/** Returns all files known to the index. */
	public Set<String> getAllFiles() throws StorageException {
		Set<String> result = new LinkedHashSet<>();
		PairList<byte[], byte[]> entries = store.getEntriesStartingWith(FILE_PREFIX);
		for (int i = 0; i < entries.size(); ++i) {
			result.add(new String(entries.getFirst(i), StandardCharsets.UTF_8).substring(FILE_PREFIX.length()));
		}
		return result;
	}

	private ArrayList<String> getList(String key) throws StorageException {
		// A null result becomes a fresh, modifiable empty list, which the callers rely on when
		// adding or removing.
		ArrayList<String> list = StorageUtils.deserialize(store.getWithString(key));
		if (list == null) {
			return new ArrayList<>();
		}
		return list;
	}
}
