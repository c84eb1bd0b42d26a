package com.melnevo.index.dashboard;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index holding all dashboards. A dashboard may be referenced by its
 * qualified name.
 */
@Index(name = DashboardIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class DashboardIndex extends IndexBase implements IGlobalIndex {
	/** The index name. */
	public static final String INDEX_NAME = "dashboards";

	/** Constructor. */
	public DashboardIndex(IStore store) {
		// The store is supplied by the storage system and is scoped to this index.
		super(store);
	}

	/** Stores the dashboard under the given qualified name. */
	/* package */ void storeDashboard(String qualifiedDashboardName, DashboardDescriptor dashboardDescriptor)
			throws StorageException {

		// The qualified name is the only key, so storing under an existing name replaces that
		// dashboard.
		byte[] key = StringUtils.stringToBytes(qualifiedDashboardName);

		// The whole descriptor is serialized with Java serialization, so its serialVersionUID must
		// stay stable to keep stored dashboards readable.
		store.put(key, StorageUtils.serialize(dashboardDescriptor));
	}

	/**
	 * Retrieves the specified dashboards.
	 *
	 * @param qualifiedNames The qualified dashboard names
	 * @throws StorageException If there is a problem with accessing the index.
	 */
	public List<DashboardDescriptor> getDashboards(Set<String> qualifiedNames) throws StorageException {
		List<DashboardDescriptor> dashboards = new ArrayList<>();
		// All keys are fetched in one batch call; the order of results follows what the store
		// returns for the mapped key list.
		for (byte[] rawDashboard : store.get(CollectionUtils.map(qualifiedNames, StringUtils::stringToBytes))) {
			DashboardDescriptor dashboard = StorageUtils.deserialize(rawDashboard);
			dashboards.add(dashboard);
		}
		return dashboards;
	}

	/** Returns the dashboard with the given qualified name. */
	public DashboardDescriptor getDashboard(String qualifiedDashboardName) throws StorageException {
		byte[] key = StringUtils.stringToBytes(qualifiedDashboardName);
		// No existence check precedes deserialization, so the result for a missing name depends on
		// how deserialize handles a null value.
		byte[] value = store.get(key);
		return StorageUtils.deserialize(value);
	}

	/**
	 * Returns a map mapping dashboard names to the corresponding {@link DashboardDescriptor} of all
	 * dashboards that are stored in the dashboard index.
	 *
	 * @throws StorageException If there is a problem accessing the dashboard storage
	 */
	public PairList<String, DashboardDescriptor> getAllDashboards() throws StorageException {
		PairList<String, DashboardDescriptor> dashboards = new PairList<>();

		// Every key in this index is a qualified dashboard name, so each entry pairs a name with
		// its descriptor.
		for (Pair<String, byte[]> dashboardNameAndRawDashboard : StorageUtils.listStringKeysAndValues(store)) {
			dashboards.add(dashboardNameAndRawDashboard.getFirst(),
					StorageUtils.deserialize(dashboardNameAndRawDashboard.getSecond()));
		}
		return dashboards;
	}

	/** Removes the dashboard */
	/* package */ void removeDashboard(String qualifiedDashboardName) throws StorageException {
		byte[] key = StringUtils.stringToBytes(qualifiedDashboardName);
		// Only the descriptor is removed here; the project mappings are cleaned up separately by
		// DashboardUtils.
		store.remove(key);
	}
}
