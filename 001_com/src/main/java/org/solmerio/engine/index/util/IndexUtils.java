package org.solmerio.engine.index.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** Utilities for opening and using indexes. */
public class IndexUtils {

	/** Name of the index with the content of the code. */
	public static final String CONTENT_INDEX_NAME = "content";

	/** Opens the server options of the global storage system. */
	public static ServerOptionIndex openServerOptionIndex(SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		return globalStorageSystem.openGlobalIndex(ServerOptionIndex.class, null);
	}

	/** Opens the index with the content of the code of a project. */
	public static TokenElementIndex openTokenElementIndex(SchemaAwareStorageSystem projectStorageSystem,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return projectStorageSystem.openProjectIndex(TokenElementIndex.class, CONTENT_INDEX_NAME, historyAccessOption);
	}

	/** Returns the strings, each with the prefix put in front. */
	public static List<String> prefixAll(Collection<String> strings, String prefix) {
		// Presized to the input; the order follows the collection's iteration.
		List<String> result = new ArrayList<>(strings.size());
		for (String string : strings) {
			result.add(prefix + string);
		}
		return result;
	}

	/** Returns the array, or an array holding one element of the factory if it is {@code null} or empty. */
	public static <T> T[] ensureNotEmpty(T[] array, Supplier<T> factory) {
		// A null or empty array is replaced; any non-empty array is returned as it is.
		if (array != null && array.length > 0) {
			return array;
		}
		// The factory must not return null, since the element's class types the new array.
		T element = factory.get();
		@SuppressWarnings("unchecked")
		T[] result = (T[]) Array.newInstance(element.getClass(), 1);
		result[0] = element;
		return result;
	}

	/** Returns all commits of the project with their parents (the commit graph), from its commit index. */
	public static List<ParentedCommitDescriptor> listCommitTrees(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		CommitDescriptorIndex index = projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null);
		List<ParentedCommitDescriptor> commits = new ArrayList<>();
		// Does one lookup per key; the result follows the order of getAllKeys.
		for (String key : index.getAllKeys()) {
			commits.add(index.getValue(key));
		}
		return commits;
	}
}
