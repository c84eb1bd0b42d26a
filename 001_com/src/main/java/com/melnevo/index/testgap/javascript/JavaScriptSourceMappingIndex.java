package com.melnevo.index.testgap.javascript;

import eu.cqse.solmerio.engine.testgap.scope.traces.javascript.JavaScriptSourceMap;

import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index for storing uploaded JavaScript source mappings. Associates a
 * generated file with the corresponding source map for a specific application
 * version.
 */
@Index(name = JavaScriptSourceMappingIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.BACKUP,
		EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class JavaScriptSourceMappingIndex extends SerializationBasedValueIndexBase<JavaScriptSourceMap>
		implements IProjectIndex {

	/** The instance label of the index in the store. */
	public static final String INDEX_NAME = "javascript-source-mappings";

	/** Creates and registers this index. */
	public JavaScriptSourceMappingIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the source map for the given app version name and the generated
	 * file.
	 *
	 * @throws StorageException
	 *             Thrown in case of basic errors reading the underlying store, i.e.
	 *             abort index, major problem.
	 */
	public JavaScriptSourceMap getSourceMap(String appVersion, String generatedFileName) throws StorageException {
		// Returns whatever getValue yields for an absent key when nothing was stored for this
		// version and file.
		return getValue(createKey(appVersion, generatedFileName));
	}

	/**
	 * Gets multiple source maps for the given app version name and the generated
	 * files.
	 *
	 * @throws StorageException
	 *             Thrown in case of basic errors reading the underlying store, i.e.
	 *             abort index, major problem.
	 */
	public List<JavaScriptSourceMap> getSourceMaps(String appVersion, List<String> generatedFileNames)
			throws StorageException {
		// One key is built per file name, and the keys are looked up together in a single
		// getValues call.
		return getValues(CollectionUtils.map(generatedFileNames,
				generatedFileName -> createKey(appVersion, generatedFileName)));
	}

	private static String createKey(String appVersion, String generatedFileName) {
		// Keys are the version, "#!#" and the file name, e.g. "2.1.0#!#main.js". The separator
		// lets clearApplicationVersionSourceMaps remove a whole version by prefix.
		return appVersion + "#!#" + generatedFileName;
	}

	/**
	 * Stores a new mapping from the given app version name and the generated file to
	 * the source map.
	 *
	 * @throws StorageException
	 *             Thrown in case of basic errors accessing the underlying store, i.e.
	 *             abort index, major problem.
	 */
	public void putMapping(String appVersion, String generatedFileName, JavaScriptSourceMap sourceMap)
			throws StorageException {
		setValue(createKey(appVersion, generatedFileName), sourceMap);
	}

	/**
	 * Removes all source maps for a given application version.
	 *
	 * @throws StorageException
	 *             Thrown in case of basic errors accessing the underlying store, i.e.
	 *             abort index, major problem.
	 */
	public void clearApplicationVersionSourceMaps(String appVersion) throws StorageException {
		// The prefix must match createKey exactly. A version that is itself a prefix of another,
		// such as "2.1" and "2.10", is kept apart only by the separator following it.
		store.removeByPrefix(StringUtils.stringToBytes(appVersion + "#!#"));
	}
}
