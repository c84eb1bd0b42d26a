package com.melnevo.index.testgap.dotnet;

import eu.cqse.solmerio.engine.testgap.analysis.feature.dotnet.ProfilerIdFeature;
import eu.cqse.solmerio.engine.testgap.melnevo.SourceLocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index which saves which method (in an assembly) corresponds to which line region
 * compare {@link eu.cqse.solmerio.engine.testgap.melnevo.MethodMappingAnalysisUtils}
 * <p>
 * Note: the assembly name is converted to {@link String#toLowerCase()} when building keys.
 * <p>
 * STORAGE:
 * Key: the lower-cased assembly name and the method token
 * Value: the location of the method
 */
@Index(
        name = DotNetMethodMappingIndex.INDEX_NAME,
        options = {EStorageOption.BACKUP, EStorageOption.COMPRESSED, EStorageOption.BRANCHED, EStorageOption.NO_ROLLBACK})
public class DotNetMethodMappingIndex extends ValueIndexBase<SourceLocation> implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "dot-net-method-mappings";

	public DotNetMethodMappingIndex(IStore store) {
		super(store);
	}

	/** Returns the {@link SourceLocation}s for the given {@link ProfilerIdFeature}s */
	public List<SourceLocation> getSourceLocations(List<ProfilerIdFeature> features) throws StorageException {
		List<String> keys = CollectionUtils
				.map(features, feature -> createKey(feature.getAssemblyName(), feature.getMethodToken()));
		return getValues(keys);
	}

	// Keys join the lower-cased assembly name and the token with "#!#", so "Foo.dll" and token
	// "42" give "foo.dll#!#42". An empty token yields the prefix shared by all keys of one
	// assembly, which the scan and prefix removal below rely on.
	private static String createKey(String assemblyName, String methodToken) {
		return assemblyName.toLowerCase() + "#!#" + methodToken;
	}

	/**
	 * Stores the given mappings (or updates the mappings in case mappings for that
	 * assembly are already existing)
	 */
	public void replaceMappings(String assemblyName, PairList<String, SourceLocation> mappings)
			throws StorageException {
		// first, scan all entries for this assembly
		Map<String, byte[]> existingValues = new HashMap<>();
		// The scan callback may run concurrently, so writes into the plain HashMap are
		// synchronized.
		store.scan(createKey(assemblyName, ""), (existingKey, existingValue) -> {
			synchronized (existingValues) {
				existingValues.put(StringUtils.bytesToString(existingKey), existingValue);
			}
		});

		// only values that differ from the stored ones are written
		PairList<String, byte[]> valuesToSet = new PairList<>();
		// keys that remain in this set are no longer mapped and get removed
		Set<String> keysToRemove = new HashSet<>(existingValues.keySet());
		// A token that appears twice in the mappings produces the same key, and both pairs are
		// kept in valuesToSet.
		for (int i = 0; i < mappings.size(); i++) {
			String key = createKey(assemblyName, mappings.getFirst(i));
			keysToRemove.remove(key);

			byte[] value = valueToByteArray(mappings.getSecond(i));
			// Comparing serialized bytes skips unchanged entries; a missing key yields null, which
			// never equals a value and is therefore always written.
			if (!Arrays.equals(existingValues.get(key), value)) {
				valuesToSet.add(key, value);
			}
		}

		// Puts run before removals; a key is never in both sets, because each mapped key is taken
		// out of keysToRemove.
		if (!valuesToSet.isEmpty()) {
			store.putWithStrings(valuesToSet);
		}
		if (!keysToRemove.isEmpty()) {
			store.removeWithStrings(new ArrayList<>(keysToRemove));
		}
	}

	/** Removes all the mappings from this assembly */
	public void clearAssemblyInfo(String assemblyName) throws StorageException {
		// Removes every key beginning with the assembly prefix, that is all tokens of this
		// assembly.
		removeEntriesStartingWith(Arrays.asList(createKey(assemblyName, "")));
	}

	@Override
	protected byte[] valueToByteArray(SourceLocation value) throws StorageException {
		// Layout: modified-UTF-8 path, then start and end as 4-byte ints. byteArrayToValue must
		// read the fields in the same order. writeUTF fails on paths whose encoding exceeds 65535
		// bytes.
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos)) {
			dos.writeUTF(value.getUniformPath());
			dos.writeInt(value.getRegion().getStart());
			dos.writeInt(value.getRegion().getEnd());
			dos.flush();
			return baos.toByteArray();
		} catch (IOException exception) {
			throw new StorageException(exception);
		}
	}

	@Override
	protected SourceLocation byteArrayToValue(byte[] bytes) throws StorageException {
		try (DataInputStream din = new DataInputStream(new ByteArrayInputStream(bytes))) {
			String sourceFile = din.readUTF();
			// Java evaluates arguments left to right, so the first int read is the start and the
			// second is the end.
			LineBasedRegion region = new LineBasedRegion(din.readInt(), din.readInt());
			return new SourceLocation(region, sourceFile);
		} catch (IOException exception) {
			throw new StorageException(exception);
		}
	}
}
