package com.melnevo.index.code_change;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Maintains code change regions of a file.
 * 
 * The keys map a uniform path ({@link String}) to the code change regions like
 * specified by the values ({@link ChangeRegions}).
 */
@Index(name = CodeChangeIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class CodeChangeIndex extends SerializationBasedValueIndexBase<ChangeRegions> implements IProjectIndex {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Name for this index. */
	public static final String INDEX_NAME = "code-change";

	/** Constructor that creates the index. */
	public CodeChangeIndex(IStore store) {
		super(store);
	}

	/**
	 * Filters the given list of {@link TrackedFinding}s to just keep those that
	 * are in code changed at or after the given timestamp.
	 */
	public List<TrackedFinding> reduceToFindingsInChangedCode(Collection<TrackedFinding> findings,
			long lastChangeTimestamp) throws StorageException {
		// Loads all paths in one batch, each distinct path once, instead of one lookup per
		// finding.
		Map<String, ChangeRegions> changeRegionsByPath = loadChangeRegions(findings);

		List<TrackedFinding> findingsInChangedCode = new ArrayList<>();
		for (TrackedFinding finding : findings) {
			// The map holds every finding's path because loadChangeRegions substitutes empty
			// regions for missing entries, so the value here is never null.
			if (isInChangedCode(finding, changeRegionsByPath.get(finding.getLocation().getUniformPath()),
					lastChangeTimestamp)) {
				findingsInChangedCode.add(finding);
			}
		}
		return findingsInChangedCode;
	}

	/**
	 * Loads the change regions for all files of the given findings. Missing
	 * entries are replaced by empty change regions.
	 */
	private Map<String, ChangeRegions> loadChangeRegions(Collection<TrackedFinding> findings) throws StorageException {
		Set<String> uniformPaths = new HashSet<>();
		for (TrackedFinding finding : findings) {
			uniformPaths.add(finding.getLocation().getUniformPath());
		}

		List<String> uniformPathsList = new ArrayList<>(uniformPaths);
		// The result is read back by position, so it must line up with uniformPathsList.
		List<ChangeRegions> changeRegions = getValues(uniformPathsList);

		Map<String, ChangeRegions> changeRegionsByPath = new HashMap<>();
		for (int i = 0; i < uniformPathsList.size(); i++) {
			ChangeRegions regions = changeRegions.get(i);
			if (regions == null) {
				LOGGER.error("Missing change regions for " + uniformPathsList.get(i)
						+ "! Probably code change tracking failed before?");
				// An empty placeholder makes every finding in that file count as unchanged, since
				// its maximal timestamp is zero.
				regions = new ChangeRegions(0);
			}
			changeRegionsByPath.put(uniformPathsList.get(i), regions);
		}
		return changeRegionsByPath;
	}

	/**
	 * Check whether the finding is in changed code. For this, the finding must
	 * have a {@link TextRegionLocation} to be able to query its text region.
	 */
	private static boolean isInChangedCode(TrackedFinding finding, ChangeRegions changeRegions,
			long lastChangeTimestamp) {
		ElementLocation location = finding.getLocation();
		// Findings without a text region are never counted as being in changed code.
		if (!(location instanceof TextRegionLocation)) {
			return false;
		}

		TextRegionLocation textRegionLocation = (TextRegionLocation) location;
		// With lastChangeTimestamp of zero or less, every text-region finding passes, even in a
		// file without regions.
		return changeRegions.getMaximalTimestamp(textRegionLocation.getRawStartOffset(),
				textRegionLocation.getRawEndOffset()) >= lastChangeTimestamp;
	}

}
