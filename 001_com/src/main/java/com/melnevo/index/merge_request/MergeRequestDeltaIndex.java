package com.melnevo.index.merge_request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.tracking.FindingChurnList;

import java.io.Serializable;
import java.util.Optional;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** 
 * Maps {@link org.solmerio.engine.index.shared.MergeRequestIdentifier} to {@link MergeRequestDelta}.
 * Key is the {@link org.solmerio.engine.index.shared.MergeRequestIdentifier}'s {@link String} representation.
 */
@Index(name = MergeRequestDeltaIndex.NAME, options = EStorageOption.NO_ROLLBACK)
public class MergeRequestDeltaIndex extends IndexBase implements IProjectIndex {

	/** Index name. */
	public static final String NAME = "merge-request-delta";

	public MergeRequestDeltaIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns empty when no delta has been stored for the identifier.
	 */
	public Optional<MergeRequestDelta> getDelta(MergeRequestIdentifier mergeRequestIdentifier) throws StorageException {
		byte[] deltaData = store.getWithString(mergeRequestIdentifier.toString());
		return Optional.ofNullable(StorageUtils.deserialize(deltaData));
	}

	/**
	 * Overwrites the earlier delta of the same merge request, so only the latest run is kept.
	 */
	public void updateDelta(MergeRequestIdentifier mergeRequestIdentifier, MergeBaseInfo mergeBase, FindingChurnList
			findingChurnList) throws StorageException {
		store.putWithString(mergeRequestIdentifier.toString(), 
							StorageUtils.serialize(new MergeRequestDelta(mergeBase, findingChurnList)));
	}

	/** Represents {@link org.solmerio.engine.index.shared.TrackedFinding}s introduced by a merge request. */
	@ExportToTypeScript
	public static class MergeRequestDelta implements Serializable {

		/**
		 * Must change whenever the serialized fields change, since instances are stored with Java
		 * serialization.
		 */
		private static final long serialVersionUID = 1L;

		/** The merge base for source and target branch of the merge request. */
		@JsonProperty("mergeBase") public final MergeBaseInfo mergeBase;

		/** A collection of added, removed and existing findings that a merge request introduces at a specific commit. */
		@JsonProperty("findingChurn") public final FindingChurnList findingChurnList;

		private MergeRequestDelta(MergeBaseInfo mergeBase, FindingChurnList findingChurnList) {
			this.findingChurnList = findingChurnList;
			this.mergeBase = mergeBase;
		}
	}
}
