package org.solmerio.engine.index.code_clones;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Brings the {@link CloneChunkByHashIndex} up to date for the changed files: the entries of their previous chunks
 * (from the by-path index before the change) are removed and those of their current chunks added.
 */
public class CloneChunkIndexInverter extends SolmeRioProcessorBase {

	/** The index to update. */
	@ASolmeRioFieldParameter(parameter = "clone-chunks-by-hash", attribute = "rw-index", description = "The chunks by hash.")
	public CloneChunkByHashIndex byHashIndex;

	/** The chunks by file after the change. */
	private CloneChunkByPathIndex currentByPathIndex;

	/** The chunks by file before the change. */
	private CloneChunkByPathIndex previousByPathIndex;

	/** The changes of the content (only the changed paths are used). */
	private KeyDelta contentDelta;

	/** Sets the by-path index after and before the change (neither may be null). */
	public void setCloneChunkByPathIndexes(CloneChunkByPathIndex currentByPathIndex,
			CloneChunkByPathIndex previousByPathIndex) {
		this.currentByPathIndex = currentByPathIndex;
		this.previousByPathIndex = previousByPathIndex;
	}

	/** Sets the content index (not needed, may be null) and its changes. */
	@ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1, description = "The content and its changes.")
	public void setContentIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The content index.") TokenElementIndex contentIndex,
			@ASolmeRioAttribute(name = "delta", description = "The changes of the content.") KeyDelta contentDelta) {
		// Only the delta is kept; the content index itself is not used.
		this.contentDelta = contentDelta;
	}

	@Override
	public Object process() throws SolmeRioException {
		if (currentByPathIndex == null || previousByPathIndex == null || byHashIndex == null) {
			throw new SolmeRioException("The clone chunk indexes have not been set");
		}
		try {
			// Deleted paths are included: they have no current chunks, so only their old entries
			// are removed.
			for (String uniformPath : contentDelta.getAllKeysAsStrings()) {
				// Removal must come first: adding first and then removing the old hashes would
				// delete the new entries of hashes that are in both versions.
				byHashIndex.removeChunks(uniformPath, previousByPathIndex.getChunks(uniformPath));
				byHashIndex.addChunks(uniformPath, currentByPathIndex.getChunks(uniformPath));
			}
		} catch (StorageException e) {
			throw new SolmeRioException("Could not update the clone chunks by hash", e);
		}
		return null;
	}
}
