package com.melnevo.index.quality_report;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index to store and retrieve {@link QualityReport}s from the persistence
 * layer.
 *
 * It is Java serialization based and stored encrypted.
 */
@Index(name = QualityReportsIndex.INDEX_NAME, options = { EStorageOption.BACKUP, EStorageOption.ENCRYPTED })
public class QualityReportsIndex extends SerializationBasedValueIndexBase<QualityReport> implements IGlobalIndex {

	/** Constant <code>INDEX_NAME="quality-reports-index"</code> */
	protected static final String INDEX_NAME = "quality-reports-index";

	/** Constructor. */
	public QualityReportsIndex(IStore store) {
		super(store);
	}

	/** Returns all quality reports with their IDs. */
	public PairList<String, QualityReport> getQualityReports() throws StorageException {
		PairList<String, QualityReport> result = new PairList<>();
		for (Pair<String, byte[]> reportIdAndRawValue : StorageUtils.listStringKeysAndValues(store)) {
			result.add(reportIdAndRawValue.getFirst(), StorageUtils.deserialize(reportIdAndRawValue.getSecond()));
		}
		return result;
	}

	/**
	 * Returns the quality report with the given ID
	 * @param reportId the ID to identify the quality report
	 */
	public QualityReport getQualityReport(String reportId) throws StorageException {
		return StorageUtils.deserialize(store.getWithString(reportId));
	}

	/** Stores the report. */
	public void storeReport(QualityReport report) throws StorageException {
		// The report id is the key and is nullable in ReportMetaInfo, so it must be set, for
		// example from generateIdForNewReport, before storing.
		store.putWithString(report.getMetaInfo().getId(), StorageUtils.serialize(report));
	}

	/** Removes the report. */
	public void removeReport(QualityReport report) throws StorageException {
		// Removal goes by id alone, so any report object carrying the same id removes the stored
		// entry.
		store.removeWithString(report.getMetaInfo().getId());
	}

	/**
	 * Returns a numeric ID not yet used as key, starting at one more than the
	 * number of stored keys.
	 */
	public String generateIdForNewReport() throws StorageException {
		// Example: keys "1", "2", "4" give a first guess of 4, which is taken, and the loop then
		// returns 5. With keys "1" to "3" the guess 4 is returned after a single lookup.
		int newKey = 1 + StorageUtils.keyCount(store);
		if (store.getWithString(String.valueOf(newKey)) == null) {
			return String.valueOf(newKey);
		}
		// Reached only when the guess is taken; the full key set is loaded once so the loop needs
		// no further store reads.
		Set<String> existingKeys = new HashSet<>(StorageUtils.listStringKeys(store));
		while (existingKeys.contains(String.valueOf(newKey))) {
			newKey++;
		}
		return String.valueOf(newKey);
	}
}
