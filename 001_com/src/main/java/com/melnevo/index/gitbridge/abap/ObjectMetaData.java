package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.EObjectMetaDataFields;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/** Models the meta-data for all objects of an abapGit export. */
public class ObjectMetaData extends AbapExportXmlTableReaderBase<EObjectMetaDataFields> {

	/** Logger. */
	protected static final Logger LOGGER = LogManager.getLogger();

	/** Modifications by commit info. */
	private final Map<CommitInfo, List<Modification>> modificationsByCommitInfoMap = new HashMap<>();

	/**
	 * The modification time where the latest revision of the corresponding ZIP
	 * file is used.
	 */
	private final Instant defaultModificationTime;

	/**
	 * The earliest time that is plausible for a commit. May be the same as the
	 * default modification time if this does not exist yet (required for
	 * incremental import).
	 */
	private final Instant earliestCommitTime;

	/** The default user name to use. */
	private final String defaultUserName;

	/** The time zone of the origin SAP system. */
	private final ZoneOffset sapTimeZone;

	/**
	 * The maximal commit gap between two consecutive objects modified by a
	 * single user and lacking a transport request id.
	 */
	private final int maxCommitGapSeconds;

	/** Map to store, if an RFC function module is enabled. */
	private final Map<UniqueAbapElementName, Boolean> rfcEnablementMap = new HashMap<>();

	/** Constructor */
	public ObjectMetaData(String content, String defaultUserName, Instant defaultModificationTime,
			Instant earliestCommitTime, ZoneOffset sapTimeZone, int maxCommitGapSeconds) throws GitBridgeException {
		super(content, EObjectMetaDataFields.class);

		CCSMAssert.isNotNull(defaultModificationTime, "Default modification time must not be null!");
		CCSMAssert.isNotNull(earliestCommitTime, "Time of earliest possible commit must not be null!");

		this.defaultUserName = defaultUserName;
		this.sapTimeZone = sapTimeZone;
		this.defaultModificationTime = defaultModificationTime;
		this.earliestCommitTime = earliestCommitTime;
		this.maxCommitGapSeconds = maxCommitGapSeconds;

		readRecords();
	}

	@Override
	protected EObjectMetaDataFields getRecordElement() {
		return EObjectMetaDataFields.item;
	}

	@Override
	protected void processRecord() {
		// empty path inside record indicates empty-record
		if (StringUtils.isEmpty(getChildText(EObjectMetaDataFields.PATH))) {
			return;
		}

		// process modification date
		Instant lastUpdateDate = readLastUpdateDate();

		// get commit information
		CommitInfo commitInfo = readCommitInfo();

		// add modification to commit information
		UniqueAbapElementName element = readElementName(EObjectMetaDataFields.OBJNAME, EObjectMetaDataFields.OBJTYPE,
				EObjectMetaDataFields.DDIC_OBJTYPE);
		addModification(commitInfo, lastUpdateDate, element);

		// store whether the function is RFC enabled or not (important!)
		rfcEnablementMap.put(element, readBoolean(EObjectMetaDataFields.IS_RFC_FUNCTION, false));
	}

	/** Read the last update date or fallback to the latest ZIP export revision. */
	private Instant readLastUpdateDate() {
		// parse last update date
		Instant lastUpdateDate = null;
		try {
			lastUpdateDate = AbapUtils
					.buildUpdateDate(getChildText(EObjectMetaDataFields.UDAT), getChildText(EObjectMetaDataFields.UTIME),
							TimeZone.getTimeZone(sapTimeZone))
					.toInstant();
		} catch (ParseException e) {
			LOGGER.warn("Unable to parse update date from meta data", e);
		}

		// fallback to latest ZIP import date
		if (lastUpdateDate == null || lastUpdateDate.toEpochMilli() < 0) {
			lastUpdateDate = defaultModificationTime;
		}

		// rollback to earliest possible commit date
		if (lastUpdateDate.isBefore(earliestCommitTime)) {
			lastUpdateDate = earliestCommitTime;
		}

		return lastUpdateDate;
	}

	/**
	 * Retrieves the {@link CommitInfo} for the current elements metadata or
	 * retrieves the default commit info if the element has no meta information.
	 */
	private CommitInfo readCommitInfo() {
		// user name
		String userName = getChildText(EObjectMetaDataFields.UNAM);
		// Only a missing user name falls back to the default; an empty name is kept.
		if (userName == null) {
			userName = defaultUserName;
		}

		// commit information
		String transportRequestId = getChildText(EObjectMetaDataFields.TR_ID);
		// Without a transport request the commit info holds just the user, so all such changes by
		// one user share a key and are later split by time gaps.
		if (StringUtils.isEmpty(transportRequestId)) {
			return new CommitInfo(userName);
		}

		return new CommitInfo(userName, transportRequestId, getChildText(EObjectMetaDataFields.TR_TEXT));
	}

	/** Adds the given modification to the commit info mapping. */
	private void addModification(CommitInfo commitInfo, Instant updateTime, UniqueAbapElementName element) {
		// ensure there exists a modification list per commit info
		List<Modification> modificationsForCommitInfo = modificationsByCommitInfoMap.get(commitInfo);
		// Modifications are grouped by CommitInfo equality, so records with the same user and
		// transport land in one list.
		if (modificationsForCommitInfo == null) {
			modificationsForCommitInfo = new ArrayList<>();
			modificationsByCommitInfoMap.put(commitInfo, modificationsForCommitInfo);
		}
		// add modification
		modificationsForCommitInfo.add(new Modification(updateTime, element));
	}

	/**
	 * Retrieves all the clusters of this with elements for commits to do.
	 */
	public SortedSet<CommitCluster> buildCommitClusters() {
		// A sorted set means clusters that compare equal collapse into one.
		SortedSet<CommitCluster> result = new TreeSet<>();

		for (CommitInfo commitInfo : modificationsByCommitInfoMap.keySet()) {
			result.addAll(buildCommitCluster(commitInfo));
		}

		return result;
	}

	/**
	 * Creates all {@link CommitCluster commit clusters} for a
	 * {@link CommitInfo commit info}.
	 */
	private List<CommitCluster> buildCommitCluster(CommitInfo commitInfo) {
		List<CommitCluster> result = new ArrayList<>();

		List<Modification> commitInfoModifications = modificationsByCommitInfoMap.get(commitInfo);

		// sort modifications by modification time
		Collections.sort(commitInfoModifications, Comparator.comparing(Modification::getUpdateDate));

		// create possibly multiple commit clusters
		CommitCluster cluster = null;
		Instant previousUpdateTime = null;
		for (Modification modification : commitInfoModifications) {
			Instant modificationUpdateTime = modification.getUpdateDate();

			// initialize previous update time
			if (previousUpdateTime == null) {
				previousUpdateTime = modificationUpdateTime;
			}

			// a commit with no transport request may last at most
			// a specified number of seconds
			if (cluster == null || isSeperateCommit(commitInfo, previousUpdateTime, modificationUpdateTime)) {
				cluster = new CommitCluster(commitInfo);
				result.add(cluster);
			}

			// add modification to new commit
			cluster.addElement(modification.getElement(), modificationUpdateTime);

			// set previous modification time
			previousUpdateTime = modificationUpdateTime;
		}

		return result;
	}

	/** Decides, whether two subsequent commits should be merged together or not. */
	private boolean isSeperateCommit(CommitInfo commitInfo, Instant previousModification, Instant currentModification) {
		long gap = Duration.between(previousModification, currentModification).getSeconds();
		// Transport-backed commits never split regardless of gap.
		return !commitInfo.hasTransport() && gap > maxCommitGapSeconds;
	}

	/**
	 * Checks whether an element is RFC enabled or not. Throws an exception if a
	 * function group element was not found inside the meta data.
	 */
	public boolean isRfcEnabled(UniqueAbapElementName element) throws GitBridgeException {
		// check whether the element is of type 'function'
		if (element.getObjectType() != EAbapObjectType.FUGR) {
			return false;
		}

		// return the map value (see constructor)
		Boolean rfcEnabled = rfcEnablementMap.get(element);
		if (rfcEnabled == null) {
			throw new GitBridgeException("No RFC enabelment for " + element + " in object meta data found.");
		}

		return rfcEnabled;
	}

	/**
	 * Represents a UniqueAbapElementName's modification date and name. Helper
	 * class to handle meta data read from SAP systems.
	 */
	private class Modification {

		/** The element. */
		private final UniqueAbapElementName element;

		/** The update time of the modification. */
		private final Instant updateDate;

		public Modification(Instant updateDate, UniqueAbapElementName element) {
			this.updateDate = updateDate;
			this.element = element;
		}

		public UniqueAbapElementName getElement() {
			return element;
		}

		public Instant getUpdateDate() {
			return updateDate;
		}

	}

}
